/*
 * Feeds H.264 data to a MediaCodec decoder that renders to a Surface. The caller sets SPS, PPS and
 * size with setConfigurations, then calls initialize to create and start the codec. After that it
 * pushes frames with putData and updates with putConfiguration; these become messages, so all
 * codec input goes through one worker thread. getData is polled from the caller's thread to render
 * decoded frames. stop releases the codec and ends the thread.
 */
package com.elvefen.rtspplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class H264HardwareDecoder {
	private static final String LOG_TAG_RICK = "RtspPlayer-H264HardwareDecoder";
	/**
	 * MediaCodec dequeue timeouts are in microseconds: 5 s for configuration input, 3 s for frame
	 * input and 10 ms for output.
	 */
	private static final long INPUT_QUEUE_CONFIG_WAITING_TIME = 5000000;
	private static final long INPUT_QUEUE_WAITING_TIME = 3000000; 
	private static final long OUTPUT_QUEUE_WAITING_TIME = 10000; 

	private static final int MESSAGE_DECODE_FRAME = 0;
	private static final int MESSAGE_UPDATE_SPS = 1;
	private static final int MESSAGE_UPDATE_PPS = 2;
	private static final int MESSAGE_STOP = 3;
	
	private MediaCodec codec;
	/**
	 * Reused for every output dequeue; getData reads its flags to detect end of stream.
	 */
	private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private SurfaceHolder mSurfaceHolder;
	private ByteBuffer[] codecInputBuffers;
	private ByteBuffer[] codecOutputBuffers;
	private DecoderListener mDecoderListener;
	
	private FrameDecodingQueue mFrameDecodingQueue;
	
	private byte[] mSPS;
	private byte[] mPPS;
	private int mWidth;
	private int mHeight;
	
	private Handler mHandler;
	private HandlerThread mThread;
	
	/**
	 * Never changed here, so every queued frame and the end-of-stream buffer carry timestamp 0.
	 */
	private long presentationTimeUs = 0;
	
	@SuppressLint("HandlerLeak") public H264HardwareDecoder(DecoderListener decoderListener, SurfaceHolder surfaceHolder, int frameRate) {
		mDecoderListener = decoderListener;
		mSurfaceHolder = surfaceHolder;
		mFrameDecodingQueue = new FrameDecodingQueue(frameRate);
		
		mThread = new HandlerThread("FrameDispatcher");
		mThread.start();
		mHandler = new Handler(mThread.getLooper()){
			@Override
			public void handleMessage(Message msg) {
				byte[] data = null;
				switch(msg.what) {
					case MESSAGE_DECODE_FRAME:
						// Each message takes at most one frame. The queue may have been cleared
						// since the message was posted, so a null is skipped.
						data = mFrameDecodingQueue.get();	
						if(data != null) {
							_putData(data);
						}
						break;
					case MESSAGE_UPDATE_SPS:
						mSPS = (byte[]) msg.obj;
                        mWidth = msg.arg1;
                        mHeight = msg.arg2;
						// The new SPS goes to the codec at once as config data. The width and
						// height matter only if _reset later reinitializes the codec.
						_putConfiguration(mSPS);
						break;
					case MESSAGE_UPDATE_PPS:
						mPPS = (byte[]) msg.obj;
						_putConfiguration(mPPS);
						break;
					case MESSAGE_STOP:
						// The codec is released before the looper quits, and frames still queued
						// are never decoded.
						_stop();
						_destroy();
						break;
				}
			}
		};
	}

	/**
	 * Must be called before initialize, which builds the format from this width and height and
	 * sends this SPS and PPS as the codec's first input.
	 */
	public void setConfigurations(byte[] SPS, byte[] PPS, int width,
			int height) {
		mSPS = SPS;
		mPPS = PPS;
		mWidth = width;
		mHeight = height;
	}

	
	/**
	 * Runs on the caller's thread at start and on the worker thread when _reset calls it. On any
	 * exception it releases the codec, quits the worker thread and returns false, and after that
	 * no further messages are handled.
	 */
	@SuppressLint("NewApi") public boolean initialize() {
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
			String mime = format.getString(MediaFormat.KEY_MIME);
			Log.d(LOG_TAG_RICK, "mime = " + mime + ", width = " + mWidth + ", height = " + mHeight);
			codec = MediaCodec.createDecoderByType(mime);
			
			// Decoded output goes straight to the surface, so its bytes are never read from
			// codecOutputBuffers.
			codec.configure(format, mSurfaceHolder.getSurface(), null, 0);
			codec.start();
			
			// Input writes index these cached arrays with the index that dequeueInputBuffer
			// returns.
			codecInputBuffers = codec.getInputBuffers();
			codecOutputBuffers = codec.getOutputBuffers();
			
			// SPS then PPS are sent first so the decoder can parse the frames that follow.
			_putConfiguration(mSPS);
			_putConfiguration(mPPS);
		} catch (Exception e) {
			Log.e(LOG_TAG_RICK, "Initialize media codec failed!");
			_stop();
			_destroy();
			return false;
		}
		return true;
	}
	
	public void putConfiguration(byte[] SPS, int width, int height) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_SPS;
		msg.obj = SPS;
		msg.arg1 = width;
		msg.arg2 = height;
		mHandler.sendMessage(msg);
	}
	
	public void putConfiguration(byte[] PPS) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_PPS;
		msg.obj = PPS;
		mHandler.sendMessage(msg);
	}

	/**
	 * The frame is queued first, and then a wake-up is posted. The worker takes the oldest queued
	 * frame, which is not necessarily this one.
	 */
	public void putData(byte[] frame, int frameType) {
		mFrameDecodingQueue.put(frame, frameType);
		Message msg = Message.obtain();
		msg.what = MESSAGE_DECODE_FRAME;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Dequeues at most one output buffer, waiting up to 10 ms, and renders it by releasing it with
	 * render set to true. Returns true only when a frame was released. Buffer or format change
	 * notices, timeouts and errors return false. Sets endOfMedia when the released buffer carries
	 * the end-of-stream flag.
	 */
	@SuppressLint("NewApi") 
	public boolean getData(MediaState mediaState) {
		int result;
		try {
			result = codec.dequeueOutputBuffer(info, OUTPUT_QUEUE_WAITING_TIME);
		} catch (Exception e) {
			Log.e(LOG_TAG_RICK, "Dequeue outputBuffer failed!");
			return false;
		}
		
		if(result >= 0) {
			try {
				codec.releaseOutputBuffer(result, true);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Release outputBuffer failed!");
				return false;
			}
			// media end of stream
			if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)	{
				mediaState.endOfMedia = true;
			}
			return true;
		} else if(result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			try {
				codecOutputBuffers = codec.getOutputBuffers();
				Log.d(LOG_TAG_RICK, "output buffer length = " + codecOutputBuffers.length);				
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Update output buffers failed!");
			}
			return false;
		} else if(result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			try {
				MediaFormat format = codec.getOutputFormat();
				Log.d(LOG_TAG_RICK, "output format : " + format);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Update output format failed!");
			}
			return false;
		} else {
			return false;
		}
	}
		
	public void stop() {
		Message msg = Message.obtain();
		msg.what = MESSAGE_STOP;
		mHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	/**
	 * Runs on the caller's thread, not the worker. If no input buffer frees up within 3 s, the
	 * end-of-stream marker is not sent.
	 */
	public void notifyEndOfStream() {
		int inputBufIndex = codec.dequeueInputBuffer(INPUT_QUEUE_WAITING_TIME);
		if (inputBufIndex >= 0) {
			codec.queueInputBuffer(inputBufIndex, 0, 0,
					presentationTimeUs,
					MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
	}
	
	/**
	 * Queued with BUFFER_FLAG_CODEC_CONFIG and timestamp 0. If no input buffer comes within 5 s,
	 * the data is dropped without retry.
	 */
	private void _putConfiguration(byte[] configuration) {
		int inputBufferIndex;
		try {
			inputBufferIndex = codec.dequeueInputBuffer(INPUT_QUEUE_CONFIG_WAITING_TIME);
		} catch (Exception e) {
			inputBufferIndex = -1;
			Log.e(LOG_TAG_RICK, "Dequeue inputBuffer failed!");
		}
		if(inputBufferIndex >= 0) {
			ByteBuffer buffer = codecInputBuffers[inputBufferIndex];
			buffer.clear();
			buffer.put(configuration);
			int sampleSize = configuration.length;
			try {
				codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Queue inputBuffer failed!");
			}
		}
	}	
		
	private void _putData(byte[] frame) {
		_putData(frame, 0, frame.length);
	}
	
	/**
	 * If the dequeue throws, _reset rebuilds the codec and this frame is lost.
	 */
	private void _putData(byte[] frame, int start, int length) {
		int inputBufferIndex;
		try {
			inputBufferIndex = codec.dequeueInputBuffer(INPUT_QUEUE_WAITING_TIME);
		} catch (Exception e) {
			inputBufferIndex = -1;
			Log.e(LOG_TAG_RICK, "Dequeue inputBuffer failed!");
			_reset();
		}
		if(inputBufferIndex >= 0) {
			ByteBuffer buffer = codecInputBuffers[inputBufferIndex];
			buffer.clear();
			buffer.put(frame, start, length);
			int sampleSize = frame.length;
			try {
				codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Queue inputBuffer failed!");
			}
		}
	}
	
	private void _stop() {
		try {
			codec.stop();
			codec.release();
		} catch (Exception e) {
			Log.e(LOG_TAG_RICK, "Stop media codec failed!");
		}
	}
	
	private void _destroy() {
		mThread.quit();
	}
	
	/**
	 * Pending decode messages are removed so none reach the codec during the restart. Frames left
	 * in FrameDecodingQueue wait for the next putData message. If reinitialization fails,
	 * initialize has already quit the worker thread, and the listener is told.
	 */
	private void _reset() {
		mHandler.removeMessages(MESSAGE_DECODE_FRAME);
		_stop();
		boolean initializeSuccess = initialize();
		if (!initializeSuccess) {
			mDecoderListener.onInitializeCodecFailed();
		} 
	}
}
