/*
 * Links one RTSP session to its video output. Rtspclient handles the connection, and once it
 * reports success through either onConnectionEstablished overload, a LanVideoPlay is built on the
 * surface with the stored size and Config and then started. Requests from RtspPlayer for
 * screenshots, recording, surface size and info go to the LanVideoPlay when it exists and are
 * otherwise dropped. Failure callbacks from both sides go through sendError, and the shared
 * mIsStopped flag means RtspPlayer hears at most one onForceStop, and none after stop() or
 * thumbnailAndStop(). configure must come before start, which reads mConfig.audio_on.
 */
package com.elvefen.rtspplayer;

import android.util.Log;
import android.view.SurfaceHolder;

import br.com.voicetechnology.rtspclient.concepts.Transport;

import java.net.DatagramSocket;

class RtspStreaming implements LanVideoPlay.VideoPlayListener,
        Rtspclient.RtspclientListener {
    private static final String LOG_TAG = "RtspPlayer-RtspStreaming";

    public interface RtspStreamingListener {
        void onForceStop(int error);

        void onStartPlaying(int videoW, int videoH);

        void onScreenshotDone();

        void onThumbnailDone();
    }

    private RtspStreamingListener mListener;

    private Rtspclient mRtspClient;

    private LanVideoPlay mVideoPlayer;

    private SurfaceHolder mSurfaceHolder;

    private int mSurfaceWidth;

    private int mSurfaceHeight;

    private String mGid;

    private String mUid;

    private RtspPlayer.Config mConfig;

    /**
     * Set by a requested stop or by the first reported error; once it is true, sendError stays
     * silent.
     */
    private boolean mIsStopped = false;

    public RtspStreaming(RtspStreamingListener listener,
                         SurfaceHolder surfaceHolder, String gid, String uid) {
        mListener = listener;
        mSurfaceHolder = surfaceHolder;
        mGid = gid;
        mUid = uid;
        mRtspClient = new Rtspclient(this);
    }

    public void configure(RtspPlayer.Config config) {
        mConfig = config;
    }

    public void start(String url) {
        mRtspClient.startConnection(url, mConfig.audio_on);
    }

    /**
     * Marks the stream stopped first, so errors caused by closing the connection are not reported,
     * then shuts the connection and the video thread.
     */
    public void stop() {
        mIsStopped = true;
        mRtspClient.stopConnection();
        if (mVideoPlayer != null) {
            mVideoPlayer.showLossRate();
            mVideoPlayer.stopThread();
            mVideoPlayer = null;
        }
    }
    
    /**
     * Marks the stream stopped at once, so errors during the capture are not reported. With a
     * video player, the stop happens later in onThumbnailSuccess or onThumbnailFailed; without
     * one, it stops now.
     */
    public void thumbnailAndStop() {
        mIsStopped = true;
        if (mVideoPlayer != null) {
            mVideoPlayer.getThumbnail();
        } else {
            stop();
        }
    }

    public void screenshot() {
        if (mVideoPlayer != null) {
            mVideoPlayer.takeScreenshot();
        }
    }

    public void startRecording() {
        if (mVideoPlayer != null) {
            mVideoPlayer.startRecording();
        }
    }

    public void stopRecording() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stopRecording();
        }
    }

    /**
     * Stored even when there is no video player yet, so the one built in onConnectionEstablished
     * gets the latest size.
     */
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;

        if (mVideoPlayer != null) {
            mVideoPlayer.setSurfaceSize(surfaceWidth, surfaceHeight);
        }
    }

    public RtspPlayer.RecentVideoInfo getRecentVideoInfo() {
        if (mVideoPlayer != null) {
            return mVideoPlayer.getRecentVideoInfo();
        }
        return null;
    }

    /**
     * Being synchronized makes the check and set atomic, so two failures arriving together still
     * give a single onForceStop.
     */
    private synchronized void sendError(int error) {
        if (mIsStopped == false) {
            mIsStopped = true;
            mListener.onForceStop(error);
        }
    }

    @Override
    public void onStartPlaying(int videoW, int videoH) {
        mListener.onStartPlaying(videoW, videoH);
    }

    /**
     * Both thumbnail outcomes stop the stream and report done, so the wait in RtspPlayer's
     * _thumbnail ends either way.
     */
    @Override
    public void onThumbnailSuccess() {
        stop();
        mListener.onThumbnailDone();
    }

    @Override
    public void onThumbnailFailed() {
        stop();
        mListener.onThumbnailDone();
    }

    @Override
    public void onScreenshotDone() {
        mListener.onScreenshotDone();
    }

    @Override
    public void onInitializeCodecFailed() {
        Log.e(LOG_TAG, "receive error : initialize codec failed");
        sendError(RtspPlayer.ERROR_PLAY_VIDEO_FAILED);
        mRtspClient.stopConnection();

    }

    @Override
    public void onStoppedUnexpectedly() {
        Log.e(LOG_TAG, "receive error : stopped unexpectedly");
        sendError(RtspPlayer.ERROR_DISCONNECTED);
        mRtspClient.stopConnection();
    }

    @Override
    public void onCodecNotSupported() {
        Log.e(LOG_TAG, "receive error : codec not supported");
        sendError(RtspPlayer.ERROR_VIDEO_CODEC_NOT_SUPPORT);
    }

    /**
     * If a video player was already built, its thread is stopped too, without the loss-rate log
     * that stop() writes.
     */
    @Override
    public void onConnectionFailed() {
        Log.e(LOG_TAG, "receive error : connection failed");
        sendError(RtspPlayer.ERROR_CONNECTION_FAILED);
        mRtspClient.stopConnection();
        if (mVideoPlayer != null)
            mVideoPlayer.stopThread();
    }

    @Override
    public void onConnectionEstablished(DatagramSocket videoSocket, String SPS,
                                        String PPS, MediaDescriptor descriptor) {
        mVideoPlayer = new LanVideoPlay(this, videoSocket, SPS, PPS,
                descriptor, mSurfaceHolder, mSurfaceWidth, mSurfaceHeight, mGid, mUid);
        mVideoPlayer.configure(mConfig);
        mVideoPlayer.start();
    }

    /**
     * Same steps as the socket overload, but for a Transport from the rtspclient library;
     * Rtspclient decides which overload it calls.
     */
    @Override
    public void onConnectionEstablished(Transport transport, String SPS,
                                        String PPS, MediaDescriptor descriptor) {
        mVideoPlayer = new LanVideoPlay(this, transport, SPS, PPS, descriptor,
                mSurfaceHolder, mSurfaceWidth, mSurfaceHeight, mGid, mUid);
        mVideoPlayer.configure(mConfig);
        mVideoPlayer.start();
    }

}
