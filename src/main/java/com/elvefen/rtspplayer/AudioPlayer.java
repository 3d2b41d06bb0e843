/*
 * Plays a received audio stream. configure picks a decoder for the stream's encoding, opens and
 * starts a streaming AudioTrack, and starts a worker thread. put and stop then post messages to
 * that thread, which either decodes each packet and writes the PCM to the track, or tears
 * everything down. Calls made before a successful configure are ignored.
 */
package com.elvefen.rtspplayer;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

@SuppressLint("HandlerLeak")
class AudioPlayer {
	private static final String LOG_TAG = "RtspPlayer-AudioPlayer";
	private static final int MESSAGE_DECODE_AUDIO = 0;
	private static final int MESSAGE_STOP = 1;
	
	private Handler mHandler;
	private HandlerThread mThread;
	private AudioDecoder mAudioDecoder;
	private AudioTrack mAudioTrack;
	
	private boolean mConfigureSuccessfully = false;
	
	public boolean configure(MediaDescriptor.AudioDescriptor descriptor) {
		String encodingName = descriptor.encodingName;
		int sampleRate = descriptor.sampleRate;
		int channelConfig = -1;
		if(descriptor.audioChannel == MediaDescriptor.AUDIO_CHANNEL_MONO) {
			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		} else if (descriptor.audioChannel == MediaDescriptor.AUDIO_CHANNEL_STEREO) {
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}
		
		mAudioDecoder = AudioDecoder.getInstance(encodingName);
		if(mAudioDecoder == null) {
			Log.e(LOG_TAG, "Unsupported audio format!");
			return false;
		} else {
			try {
				int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				// The track buffer is twice the platform minimum for this rate, channel layout and
				// 16-bit format, which gives the streaming track slack between writes.
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize*2, AudioTrack.MODE_STREAM);
				mAudioTrack.play();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Initialize audio track failed!");
				mAudioDecoder.stop();
				return false;
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "Initialize audio track failed!");
				// This branch releases the constructed track. The IllegalArgumentException branch
				// above does not touch mAudioTrack.
				mAudioTrack.release();
				mAudioDecoder.stop();
				return false;				
			}
		}
		
		mThread = new HandlerThread("AudioPlayer");
		mThread.start();
		// Messages are handled one at a time on the worker's looper, so decoding, writing and
		// teardown never overlap.
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case MESSAGE_DECODE_AUDIO:
					_put((byte[]) msg.obj);
					break;
				case MESSAGE_STOP:
					_stop();
					break;
				}
			}
		};
		
		mConfigureSuccessfully = true;
		return true;
	}
	
	public void put(byte[] audio) {
		if(mConfigureSuccessfully) {
			Message msg = Message.obtain();
			msg.what = MESSAGE_DECODE_AUDIO;
			msg.obj = audio;
			mHandler.sendMessage(msg);			
		}
	}
	
	public void stop() {
		if(mConfigureSuccessfully) {
			Message msg = Message.obtain();
			msg.what = MESSAGE_STOP;
			// Posted at the front of the queue so teardown runs before any audio packets still
			// waiting.
			mHandler.sendMessageAtFrontOfQueue(msg);			
		}
	}
	
	private void _put(byte[] audio) {
		mAudioDecoder.put(audio);
		short[] linearPCM = mAudioDecoder.get();
		// The whole decoded buffer is written. In stream mode this write blocks, which paces the
		// worker thread to playback speed.
		mAudioTrack.write(linearPCM, 0, linearPCM.length);
	}
	
	private void _stop() {
		// Quitting the looper discards audio messages still queued, so none of them reach the
		// released track.
		mThread.quit();
		mAudioDecoder.stop();
		try {
			mAudioTrack.stop();
			mAudioTrack.release();
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Stop audio track failed!");
		}
	}

}
