/*
 * Callbacks through which SoftwareScreenshot reports how a screenshot or thumbnail save ended.
 */
package com.elvefen.rtspplayer;

interface ScreenshotListener {
    void onScreenshotDone();
    void onSDcardNotMounted();
    void onThumbnailFailed();
    void onThumbnailSuccess();
}
