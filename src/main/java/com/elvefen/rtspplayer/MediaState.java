package com.elvefen.rtspplayer;

/**
 * Playback state that a decoder reports back to its player.
 */
class MediaState {
    boolean endOfMedia = false;
}
