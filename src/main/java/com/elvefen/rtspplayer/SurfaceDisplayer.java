/*
 * Draws decoded RGB_565 frames onto a SurfaceHolder from its own HandlerThread. The public methods
 * only post messages, so mBitmap and the surface size are changed and read on that one thread, in
 * queue order. Each frame is copied into mBitmap, which must match the stream resolution. It is
 * then scaled and center-cropped to the surface size and drawn at the top-left.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

class SurfaceDisplayer {

    private static final int MESSAGE_DISPLAY = 0;
    private static final int MESSAGE_UPDATE_SURFACE = 1;
    private static final int MESSAGE_UPDATE_RESOLUTION = 2;

    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private Bitmap mBitmap;

    private HandlerThread mThread;
    private Handler mHandler;

    private static int zoom_width;
    private static int zoom_height;
    private static int zoom_pos_left;
    private static int zoom_pos_top;

    private static final String LOG_TAG = "RtspPlayer-SurfaceDisplayer";

    public SurfaceDisplayer(int width, int height, SurfaceHolder surfaceHolder, int surfaceWidth, int surfaceHeight)
    {
        mSurfaceHolder = surfaceHolder;
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
        mBitmap = Bitmap.createBitmap(width, height ,Bitmap.Config.RGB_565);

        mThread = new HandlerThread("SurfaceDisplayer");
        mThread.start();

        mHandler = new Handler(mThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case MESSAGE_DISPLAY:
                        _display((ByteBuffer) msg.obj);
                        break;
                    case MESSAGE_UPDATE_SURFACE:
                        _updateSurface(msg.arg1, msg.arg2);
                        break;
                    case MESSAGE_UPDATE_RESOLUTION:
                        _updateResolution(msg.arg1, msg.arg2);
                        break;
                }
            }
        };

        zoom_width = surfaceWidth;
        zoom_height = surfaceHeight;
        zoom_pos_left = 0;
        zoom_pos_top = 0;
    }

    public boolean display(ByteBuffer imagePixel)
    {
        // Drops the frame and returns false while an earlier one is still queued, so a slow
        // surface never builds a backlog.
        if (mHandler.hasMessages(MESSAGE_DISPLAY))
            return false;

        Message msg = Message.obtain();
        msg.what = MESSAGE_DISPLAY;
        msg.obj = imagePixel;
        mHandler.sendMessage(msg);

        return true;
    }

    public void updateSurface(int surfaceWidth, int surfaceHeight)
    {
        Message msg = Message.obtain();
        msg.what = MESSAGE_UPDATE_SURFACE;
        msg.arg1 = surfaceWidth;
        msg.arg2 = surfaceHeight;
        // Goes to the front of the queue, so the next frame drawn already uses the new size.
        mHandler.sendMessageAtFrontOfQueue(msg);
    }

    public void updateResolution(int width, int height)
    {
        Message msg = Message.obtain();
        msg.what = MESSAGE_UPDATE_RESOLUTION;
        msg.arg1 = width;
        msg.arg2 = height;
        // Goes in normal order, so frames posted earlier are still copied into the old-size
        // bitmap.
        mHandler.sendMessage(msg);
    }

    public void stop()
    {
        // quit discards queued messages, so pending frames and size changes are never applied.
        mThread.quit();
    }


    private void _display(ByteBuffer imagePixel)
    {
        Paint paint_frame_image = new Paint();

        try{
            // Throws when the buffer holds fewer bytes than the bitmap needs; that frame is then
            // skipped.
            mBitmap.copyPixelsFromBuffer(imagePixel);
        } catch(Exception ex){
            Log.e(LOG_TAG, "Incorrect bitmap size!");
            return;
        }

        // extractThumbnail scales to fill the surface and crops the overflow evenly, so a
        // 1920x1080 frame on a 1080x1080 surface loses 420 pixels on each side.
        Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(mBitmap, mSurfaceWidth, mSurfaceHeight);

        // A null canvas, as when the surface is gone, drops the frame.
        Canvas canvas = mSurfaceHolder.lockCanvas(new Rect(0, 0, mSurfaceWidth, mSurfaceHeight));
        if (canvas != null)
        {
            canvas.drawBitmap(scaledBitmap, 0, 0, paint_frame_image);
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }

        scaledBitmap.recycle();
        System.gc();
    }

    private void _updateSurface(int surfaceWidth, int surfaceHeight)
    {
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
    }

    private void _updateResolution(int width, int height)
    {
        // Runs on the same thread as _display, so no draw can be using the old bitmap while it is
        // recycled.
        mBitmap.recycle();
        mBitmap = Bitmap.createBitmap(width, height ,Bitmap.Config.RGB_565);
    }

    public static void setZoom(int width, int height, int pos_left, int pos_top)
    {
       zoom_width = width;
       zoom_height = height;
       zoom_pos_left = pos_left;
       zoom_pos_top = pos_top;
    }

}
