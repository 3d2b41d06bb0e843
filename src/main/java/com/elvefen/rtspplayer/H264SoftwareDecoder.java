package com.elvefen.rtspplayer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.FFmpeg.ffmpeg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decoding, SPS/PPS updates, surface changes and stop all run in message order on the
 * "H264Decoder" handler thread; the public methods only post messages, except initialize() and
 * getData().
 */
class H264SoftwareDecoder {

	/*
	 * Use handler to handle decoder related operation.
	 */
	private static final int MESSAGE_DECODE_FRAME = 0;
	private static final int MESSAGE_UPDATE_SPS = 1;
	private static final int MESSAGE_UPDATE_PPS = 2;
	private static final int MESSAGE_UPDATE_SURFACE = 3;
	private static final int MESSAGE_STOP = 4;

	private static final String LOG_TAG = "RtspPlayer-H264SoftwareDecoder";

	private DecoderListener mDecoderListener;

	private FrameDecodingQueue mFrameDecodingQueue;
	private Handler mHandler;
	private HandlerThread mThread;

	private ffmpeg mH264Codec;
	private SurfaceDisplayer mSurfaceDisplayer;
	private byte[] mImagePixel;
	private int mWidth;
	private int mHeight;
	private int mReceivedFrame = 0;
	private int mDisplayedImage = 0;

	// holds the latest decoded image
	private List<byte[]> mDecodeList;

	private byte[] mSPS;
	private byte[] mPPS;

	/**
	 * set up decoder thread and surface displayer with given resolution
	 * 
	 * @param width
	 *            : resolution width
	 * @param height
	 *            : resolution height
	 * @param surfaceHolder
	 *            : holder for surface
	 */
	@SuppressLint("HandlerLeak")
	public H264SoftwareDecoder(DecoderListener decoderListener, int width,
			int height, SurfaceHolder surfaceHolder, int surfaceWidth,
			int surfaceHeight, int frameRate) {
		mDecoderListener = decoderListener;
		mWidth = width;
		mHeight = height;
		// Two bytes per pixel, e.g. 640x480 gives 614,400 bytes; updateSPS() reallocates it at the
		// new size.
		mImagePixel = new byte[mWidth * mHeight * 2];
		mFrameDecodingQueue = new FrameDecodingQueue(frameRate);
		mDecodeList = new ArrayList<byte[]>();
		mSurfaceDisplayer = new SurfaceDisplayer(width, height, surfaceHolder,
				surfaceWidth, surfaceHeight);
		mThread = new HandlerThread("H264Decoder");
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_DECODE_FRAME:
					// One queue item is taken per message; a null result skips decoding for that
					// message.
					byte[] data = mFrameDecodingQueue.get();
					if (data != null) {
						decodeData(data);
					}
					break;

				case MESSAGE_UPDATE_SPS:
					updateSPS((byte[]) msg.obj, msg.arg1, msg.arg2);
					break;

				case MESSAGE_UPDATE_PPS:
					updatePPS((byte[]) msg.obj);
					break;

				case MESSAGE_UPDATE_SURFACE:
					mSurfaceDisplayer.updateSurface(msg.arg1, msg.arg2);
					break;

				case MESSAGE_STOP:
					// After quit() the looper stops, so any message still queued or posted later
					// is never handled.
					mThread.quit();
					mH264Codec.Destroy();
					mSurfaceDisplayer.stop();
					mSurfaceDisplayer = null;

					showDisplayedRate();
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * initialize ffmpeg codec.
	 * 
	 * @return return true if codec is initialized successfully, otherwise
	 *         return false
	 */
	public boolean initialize(byte[] SPS, byte[] PPS) {
		mSPS = SPS;
		mPPS = PPS;

		mH264Codec = new ffmpeg();
		// Runs on the caller's thread; -1 is the only value treated as failure.
		int initializeSuccess = mH264Codec.Init(mWidth, mHeight);

		if (initializeSuccess == -1) {
			Log.e(LOG_TAG, "Initialize ffmpeg codec failed!");
			return false;
		} else {
			// SPS must reach the codec before PPS, and both before any frame is decoded.
			putMetadata(mSPS);
			putMetadata(mPPS);
			return true;
		}
	}

	/**
	 * update SPS parameter whenever the resolution is changed.
	 * 
	 * @param SPS
	 *            : new sequence parameter set
	 * @param width
	 *            : new resolution width
	 * @param height
	 *            : new resolution height
	 */
	public void updateParameter(byte[] SPS, int width, int height) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_SPS;
		msg.obj = SPS;
		msg.arg1 = width;
		msg.arg2 = height;
		mHandler.sendMessage(msg);
	}

	/**
	 * update PPS parameter.
	 * 
	 * @param PPS
	 *            : new picture parameter sets
	 */
	public void updateParameter(byte[] PPS) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_PPS;
		msg.obj = PPS;
		mHandler.sendMessage(msg);
	}

	/**
	 * update surface according to given width and height
	 * 
	 * @param width
	 *            : width of surface
	 * @param height
	 *            : height of surface
	 */
	public void updateSurface(int width, int height) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_SURFACE;
		msg.arg1 = width;
		msg.arg2 = height;
		// Placed ahead of queued decode messages so the new surface size applies to the next
		// displayed frame.
		mHandler.sendMessageAtFrontOfQueue(msg);
	}

	/**
	 * put data into frame decoding queue.
	 * 
	 * @param data
	 *            : frame data
	 * @param frameType
	 *            : frame type
	 */
	public void putData(byte[] data, int frameType) {
		mFrameDecodingQueue.put(data, frameType);

		mReceivedFrame++;

		Message msg = Message.obtain();
		msg.what = MESSAGE_DECODE_FRAME;
		mHandler.sendMessage(msg);
	}

	/**
	 * get data from decodeList, which is synchronized for the transmission of
	 * imagePixel;
	 * 
	 * @return
	 */
	public synchronized ByteBuffer getData() {
		if (mDecodeList.size() > 0) {
			// The wrapped array is a copy, which the next decode leaves alone.
			return ByteBuffer.wrap(mDecodeList.remove(0));
		} else {
			return null;
		}
	}

	/**
	 * stop decoder.
	 */
	public void stop() {
		Message msg = Message.obtain();
		msg.what = MESSAGE_STOP;
		// Jumps ahead of pending decode messages, so frames still queued are dropped.
		mHandler.sendMessageAtFrontOfQueue(msg);
	}

	/**
	 * put SPS or PPS into ffmpeg codec.
	 * 
	 * @param metadata
	 *            : Metadata can be either SPS or PPS
	 */
	private void putMetadata(byte[] metadata) {
		// Parameter sets produce no image here, so a one-byte output buffer is passed and the
		// result ignored.
		byte[] pixel = new byte[1];
		mH264Codec.DecoderNal(metadata, metadata.length, pixel);
	}

	/**
	 * decode raw h264 data, and tries to display the image by using the
	 * surface displayer
	 * 
	 * @param data
	 */
	private void decodeData(byte[] data) {
		int getSize = mH264Codec.DecoderNal(data, data.length, mImagePixel);

		// a positive size means a complete image was decoded
		if (getSize > 0) {
			storeData();
			boolean imageDisplayed = mSurfaceDisplayer.display(ByteBuffer
					.wrap(mImagePixel));
			if (imageDisplayed) {
				mDisplayedImage++;
			}
		}
	}

	/**
	 * store the imagePixel in decodeList. (synchonized for the reading of
	 * decodeList)
	 */
	private synchronized void storeData() {
		// The list never holds more than one entry, the newest image; a slow reader only ever sees
		// the latest.
		mDecodeList.clear();
		mDecodeList.add(mImagePixel.clone());
	}

	/**
	 * update SPS whenever the resolution is changed.
	 * 
	 * @param SPS
	 *            : new sequence parameter sets
	 * @param width
	 *            : new resolution width
	 * @param height
	 *            : new resolution height
	 */
	private void updateSPS(byte[] SPS, int width, int height) {
		mSPS = SPS;
		mWidth = width;
		mHeight = height;
		mSurfaceDisplayer.updateResolution(mWidth, mHeight);
		mImagePixel = new byte[mWidth * mHeight * 2];

		// The codec is rebuilt for the new size and then fed the new SPS with the last PPS
		// received.
		mH264Codec.Destroy();
		mH264Codec = new ffmpeg();
		int initializeSuccess = mH264Codec.Init(mWidth, mHeight);

		if (initializeSuccess == -1) {
			// Only this path notifies the listener; initialize() reports failure by returning
			// false.
			mDecoderListener.onInitializeCodecFailed();
			Log.e(LOG_TAG, "Initialize ffmpeg codec failed!");
		} else {
			putMetadata(mSPS);
			putMetadata(mPPS);
		}
	}

	/**
	 * update PPS and feed it to the codec.
	 * 
	 * @param PPS
	 *            : new picture parameter sets
	 */
	private void updatePPS(byte[] PPS) {
		mPPS = PPS;
		putMetadata(mPPS);
	}

	/**
	 * show and compare the number of received frame and displayed frame.
	 */
	private void showDisplayedRate() {
		// With no frames received the rate is 0/0.0f and prints NaN.
		Log.d(LOG_TAG, "frame received/displayed : " + mReceivedFrame + "/"
				+ mDisplayedImage + ", displayed rate = " + mDisplayedImage
				/ (float) mReceivedFrame);
	}
}
