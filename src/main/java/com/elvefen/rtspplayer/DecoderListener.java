package com.elvefen.rtspplayer;

interface DecoderListener {
    void onInitializeCodecFailed();
}
