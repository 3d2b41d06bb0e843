/*
 * Plays an RTSP stream onto a SurfaceHolder. Each public call records state on the caller's thread
 * and posts a message to a private HandlerThread, where the matching underscore method drives an
 * RtspStreaming object. Callbacks from RtspStreaming move the state to playing or stopped and are
 * passed on to the RtspListener, while SurfaceHolder callbacks track whether the surface exists
 * and how big it is. mState and the screenshot and recording flags refuse duplicate requests
 * before anything is posted. The constructor starts the thread, and destroy() ends its use because
 * it quits the looper.
 */
package com.elvefen.rtspplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

public class RtspPlayer implements RtspStreaming.RtspStreamingListener,SurfaceHolder.Callback {
    /**
     * Values of mState; STATE_CONNECTING lasts from play() until onStartPlaying or a stop.
     */
    public static final int STATE_STOP = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_CONNECTING = 2;

    /**
     * Codes passed to RtspListener.onForceStop; RtspStreaming picks one for each kind of failure:
     * connection, disconnect, codec start or unsupported codec.
     */
    public static final int ERROR_CONNECTION_FAILED = 0;
    public static final int ERROR_DISCONNECTED = 1;
    public static final int ERROR_PLAY_VIDEO_FAILED = 2;
    public static final int ERROR_VIDEO_CODEC_NOT_SUPPORT = 3;


    private static final String LOG_TAG = "RtspPlayer";

    // message codes handled on the player thread
    private static final int PLAY = 0;
    private static final int STOP = 1;
    private static final int SCREENSHOT = 2;
    private static final int START_RECORDING = 3;
    private static final int STOP_RECORDING = 4;
    private static final int THUMBNAIL = 5;
    private static final int DESTROY = 6;

    /**
     * Bound to mThread's looper, so every handleMessage call, and with it every underscore method,
     * runs on that one thread in posting order.
     */
    private Handler mHandler;
    private HandlerThread mThread;
    private RtspListener mListener;
    private RtspStreaming mRtspStreaming;
    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Written on the caller's thread by the public methods and by the RtspStreaming callbacks;
     * read by every public guard.
     */
    private int mState = STATE_STOP;
    private String mGid;
    private String mUid;
    /**
     * Blocks a second screenshot request while one is pending; cleared by onScreenshotDone or by
     * any move to STATE_STOP.
     */
    private boolean mIsTakingScreenshot = false;
    /**
     * Tracks recording requests rather than the recorder itself: set by startRecording, cleared by
     * stopRecording or on STATE_STOP.
     */
    private boolean mIsRecording = false;
    private Config mConfig;

    /**
     * Options read when a stream is built, since _play passes this object to RtspStreaming, and,
     * for thumbnail_on, at each stop() call.
     */
    public static class Config {
        public boolean audio_on = true;
        public boolean thumbnail_on = false;
        public int recording_preference = RECORDING_PREFER_AVI;
        public int jitter = 0;

        public static final int RECORDING_PREFER_AVI = 0;
        public static final int RECORDING_PREFER_MP4 = 1;
    }

    /**
     * Counters returned by getRecentVideoInfo; the constructor is package-private, so only this
     * package creates them.
     */
    public static class RecentVideoInfo {
        public int frameCount = 0;
        public long dataCount = 0;
        public int lostPacketCount = 0;
        RecentVideoInfo(int _frameCount, long _dataCount, int _lostPacketCount) {
            frameCount = _frameCount;
            dataCount = _dataCount;
            lostPacketCount = _lostPacketCount;
        }
    }

    /**
     * Gets onStartPlaying once a stream reports its video size, and onForceStop with an ERROR_
     * code when a stream ends without a stop() call.
     */
    public interface RtspListener {
        public void onForceStop(int error);
        public void onStartPlaying(int videoW, int videoH);
    }

    /**
     * Uses "camera" and "user" as the gid and uid passed to each RtspStreaming.
     */
    public RtspPlayer(RtspListener listener, SurfaceHolder surface) {
        this(listener, surface, "camera", "user");
    }

    public RtspPlayer(RtspListener listener, SurfaceHolder surface, String gid, String uid) {
        mListener = listener;
        mSurfaceHolder = surface;
        // Registers for surface events so that mSurfaceAvailable and the size fields follow the
        // surface; _destroy unregisters.
        mSurfaceHolder.addCallback(this);
        mGid = gid;
        mUid = uid;
        mConfig = new Config();

        // The thread must exist before any public call, because every one of them posts to
        // mHandler.
        startThread();
    }

    public int getState() {
        return mState;
    }

    public boolean play(String url) {
        return play(url, true);
    }

    /**
     * Returns true once the request is queued, not once the connection succeeds; the outcome comes
     * later through onStartPlaying or onForceStop.
     */
    public boolean play(String url, boolean check_surface_validity) {
        if (url == null) {
            Log.e(LOG_TAG, "[Play] URI is null!");
            return false;
        }
        // mSurfaceAvailable turns true only in surfaceCreated, so with the check on, play fails
        // until that callback has run; passing false skips the check.
        if(check_surface_validity && !mSurfaceAvailable) {
            Log.e(LOG_TAG, "[Play] Surface is not available!");
            return false;
        }

        if (mState == STATE_CONNECTING || mState == STATE_PLAYING) {
            Log.i(LOG_TAG, "[Play] RtspPlayer is already playing.");
            return false;
        }

        // The state changes before posting, so a second play() right after this one is refused by
        // the check above and no second stream is queued.
        setState(STATE_CONNECTING);
        Message msg = Message.obtain();
        msg.what = PLAY;
        msg.obj = url;
        mHandler.sendMessage(msg);
        return true;
    }

    /**
     * The shutdown path depends on state. A playing stream with thumbnail_on gets THUMBNAIL, which
     * takes a last frame before stopping; otherwise STOP is sent. Setting STATE_STOP first clears
     * the screenshot and recording flags and makes a repeated stop() return false.
     */
    public boolean stop() {
        if (mState == STATE_PLAYING) {
            setState(STATE_STOP);
            if(mConfig.thumbnail_on) {
                Message msg = Message.obtain();
                msg.what = THUMBNAIL;
                mHandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = STOP;
                mHandler.sendMessage(msg);
            }
            return true;
        }

        if (mState == STATE_CONNECTING) {
            setState(STATE_STOP);
            Message msg = Message.obtain();
            msg.what = STOP;
            mHandler.sendMessage(msg);
            return true;
        }

        Log.i(LOG_TAG, "[Stop] RtspPlayer is already stopped.");
        return false;
    }

    /**
     * Only one screenshot may be pending: the flag set here refuses further requests until
     * onScreenshotDone or a stop clears it.
     */
    public boolean screenshot() {
        if (mState == STATE_PLAYING) {
            if(mIsTakingScreenshot == false) {
                mIsTakingScreenshot = true;
                Message msg = Message.obtain();
                msg.what = SCREENSHOT;
                mHandler.sendMessage(msg);
                return true;
            }else{
                Log.i(LOG_TAG, "[Screenshot] RtspPlayer cannot taking screenshot.");
                return false;
            }
        }

        Log.i(LOG_TAG, "[Screenshot] RtspPlayer is not playing.");
        return false;
    }

    /**
     * Both recording calls need STATE_PLAYING; the flag flips here on the caller's thread before
     * the player thread acts on the request.
     */
    public boolean startRecording() {
        if (mState == STATE_PLAYING) {
            if(mIsRecording == false) {
                mIsRecording = true;
                Message msg = Message.obtain();
                msg.what = START_RECORDING;
                mHandler.sendMessage(msg);
                return true;
            }else{
                Log.i(LOG_TAG, "[Start Recording] RtspPlayer is already recording.");
                return false;
            }
        }

        Log.i(LOG_TAG, "[Start Recording] RtspPlayer is not playing.");
        return false;
    }

    /**
     * Refused when not playing; a stop has already cleared mIsRecording through setState, so no
     * STOP_RECORDING is sent in that case.
     */
    public boolean stopRecording() {
        if (mState == STATE_PLAYING) {

            if(mIsRecording == true) {
                mIsRecording = false;
                Message msg = Message.obtain();
                msg.what = STOP_RECORDING;
                mHandler.sendMessage(msg);
                return true;
            } else {
                Log.i(LOG_TAG, "[Stop Recording] RtspPlayer is already not recording.");
                return false;
            }

        }

        Log.i(LOG_TAG, "[Stop Recording] RtspPlayer is not playing.");
        return false;
    }

    /**
     * Messages already posted are handled before DESTROY, which stops a stream still playing or
     * connecting and quits the looper. Later messages are not handled.
     */
    public void destroy() {
        Message msg = Message.obtain();
        msg.what = DESTROY;
        mHandler.sendMessage(msg);
    }

    /**
     * FOLDER_NAME is static, so this changes the value for every RtspPlayer in the process.
     */
    public void setFolderName(String foldername) {
        FOLDER_NAME = foldername;
    }

    /**
     * Stores the reference. A stream already running keeps the Config it got in _play, so a new
     * one applies from the next play(); stop() reads thumbnail_on from whichever is current.
     */
    public void configure(Config config) {
        mConfig = config;
    }

    public Config getConfigure() {
        return mConfig;
    }

    /**
     * Returns null when no stream exists, for example before the first play or after STOP has run
     * on the player thread.
     */
    public RecentVideoInfo getRecentVideoInfo() {
        if(mRtspStreaming != null)
            return mRtspStreaming.getRecentVideoInfo();
        else
            return null;
    }

    /**
     * Runs on the player thread. The surface size stored by surfaceChanged is handed over before
     * start, so the video player built on connection uses it.
     */
    private void _play(String url) {
        Log.i(LOG_TAG, "[Play] " + url);
        mRtspStreaming = new RtspStreaming(this, mSurfaceHolder, mGid, mUid);
        mRtspStreaming.configure(mConfig);
        mRtspStreaming.setSurfaceSize(mSurfaceWidth, mSurfaceHeight);
        mRtspStreaming.start(url);
    }

    /**
     * Nulling the field makes later screenshot, recording and info calls find no stream and do
     * nothing.
     */
    private void _stop() {
        if (mRtspStreaming != null) {
            Log.i(LOG_TAG, "[Stop]");
            mRtspStreaming.stop();
            mRtspStreaming = null;
        }
    }

    private void _screenshot() {
        if (mRtspStreaming != null) {
            Log.i(LOG_TAG, "[Screenshot]");
            mRtspStreaming.screenshot();
        }
    }

    private void _start_recording() {
        if (mRtspStreaming != null) {
            Log.i(LOG_TAG, "[Start Recording]");
            mRtspStreaming.startRecording();
        }
    }

    private void _stop_recording() {
        if (mRtspStreaming != null) {
            Log.i(LOG_TAG, "[Stop Recording]");
            mRtspStreaming.stopRecording();
        }
    }

    /**
     * Monitor shared by _thumbnail, which waits on it, and by onThumbnailDone, which sets
     * mThumbnailDone and notifies.
     */
    private Object mutex = new Object();
    private boolean mThumbnailDone;
    /**
     * Blocks the player thread until onThumbnailDone has set mThumbnailDone, even when it came
     * before the wait. Messages queued meanwhile wait until it returns.
     */
    private void _thumbnail() {
        if (mRtspStreaming != null) {
            // Reset before the request, so a done flag left over from an earlier thumbnail cannot
            // end this wait at once.
            mThumbnailDone = false;
            mRtspStreaming.thumbnailAndStop();
            // Dropped before waiting, so calls made during the wait find no stream.
            mRtspStreaming = null;
            try {
                synchronized (mutex) {
                    while (!mThumbnailDone) {
                        mutex.wait();
                    }
                }
            }catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    private void _destroy() {
        Log.i(LOG_TAG, "[Destroy] RtspPlayer is destroyed.");
        _stop();
        mSurfaceHolder.removeCallback(this);
        mThread.quit();
    }

    /**
     * A message code not listed in the switch is ignored.
     */
    private void startThread() {
        mThread = new HandlerThread(LOG_TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case PLAY:
                        _play((String) msg.obj);
                        break;
                    case STOP:
                        _stop();
                        break;
                    case SCREENSHOT:
                        _screenshot();
                        break;
                    case START_RECORDING:
                        _start_recording();
                        break;
                    case STOP_RECORDING:
                        _stop_recording();
                        break;
                    case THUMBNAIL:
                        _thumbnail();
                        break;
                    case DESTROY:
                        _destroy();
                        break;
                }
            }
        };
    }

    /**
     * A move to STATE_STOP resets both request flags, so the next session starts with screenshot
     * and recording allowed; the other states only log.
     */
    private void setState(int state) {
        switch (state) {
            case STATE_STOP:
                Log.i(LOG_TAG, "RtspPlayer state : stop");
                mIsTakingScreenshot = false;
                mIsRecording = false;
                break;

            case STATE_PLAYING:
                Log.i(LOG_TAG, "RtspPlayer state : playing");
                break;

            case STATE_CONNECTING:
                Log.i(LOG_TAG, "RtspPlayer state : connecting");
                break;
        }

        mState = state;
    }



    /*----------------------------------------------------------*/
    //interface to class RtspStreaming
    static String FOLDER_NAME = "RtspPlayer";
    private boolean mSurfaceAvailable = false;

    /**
     * Sets STATE_STOP, which clears the flags, before telling the listener, so a play() made from
     * inside onForceStop passes the state check. mRtspStreaming stays until a later PLAY replaces
     * it or DESTROY stops it.
     */
    @Override
    public void onForceStop(int error) {
        setState(STATE_STOP);
        mListener.onForceStop(error);
    }

    /**
     * Moving from CONNECTING to PLAYING enables screenshots, recording and the thumbnail path in
     * stop().
     */
    @Override
    public void onStartPlaying(int videoW, int videoH) {
        setState(STATE_PLAYING);
        mListener.onStartPlaying(videoW, videoH);
    }

    @Override
    public void onScreenshotDone() {
        mIsTakingScreenshot = false;
    }

    /**
     * Called once the last frame has been taken or has failed; notify wakes the single waiter in
     * _thumbnail.
     */
    @Override
    public void onThumbnailDone() {
        synchronized (mutex) {
            mThumbnailDone = true;
            mutex.notify();
        }
    }

    /**
     * Keeps the size for the next _play and passes it straight to a live stream.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d(LOG_TAG, "surface has changed, width = " + width + ", height = "
                + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        if(mRtspStreaming != null)
            mRtspStreaming.setSurfaceSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceAvailable = true;
        Log.d(LOG_TAG, "surface created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceAvailable = false;
        Log.d(LOG_TAG, "surface destroyed");
    }

}
