/*
 * Thread-safe FIFO of encoded frames between a producer calling put and a decoder thread calling
 * get. Its length is bounded by the frame rate so that latency cannot build up.
 */
package com.elvefen.rtspplayer;

import android.util.Log;

import java.util.ArrayList;

class FrameDecodingQueue {
	private static final String LOG_TAG = "RtspPlayer-FrameDecodingQueue";
	private static final int MAX_FRAME_RATE = 30;
	
	private ArrayList<byte[]> mFrameList = new ArrayList<byte[]>();
	
	private int mFrameRate;
	
	/**
	 * Rates above 30 and the value -1 both give a limit of 30. Any other value, including 0, is
	 * used as given.
	 */
	public FrameDecodingQueue(int frameRate) {
		if(frameRate > MAX_FRAME_RATE) {
			mFrameRate = MAX_FRAME_RATE;
		} else if (frameRate != -1) {
			mFrameRate = frameRate;
		} else {
			mFrameRate = MAX_FRAME_RATE;
		}
	}
	
	/**
	 * An I-frame discards everything queued and starts a new list with itself. Once more than
	 * mFrameRate frames are waiting, the list is cleared and the incoming frame is dropped as
	 * well. With rate 25, the 27th frame put without a get finds size 26 and empties the list.
	 */
	public synchronized void put(byte[] frame, int frameType) {
		if(frameType == Frame.FRAME_TYPE_I) {
			mFrameList.clear();
			mFrameList.add(frame);
		} else if(mFrameList.size() > mFrameRate) {
			Log.e(LOG_TAG, "frame buffer size = " + mFrameList.size() + ", clear buffer");
			mFrameList.clear();
		} else {
			mFrameList.add(frame);
		}
	}
	
	/**
	 * Returns null when nothing is queued.
	 */
	public synchronized byte[] get() {
		byte[] frame = null;
		if(!mFrameList.isEmpty()) {
			frame = mFrameList.remove(0);
		}
		return frame;
	}
}
