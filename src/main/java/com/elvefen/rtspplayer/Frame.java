/*
 * Pairs an encoded video frame's bytes with one of the FRAME_TYPE constants; the decoding queue
 * flushes on FRAME_TYPE_I.
 */
package com.elvefen.rtspplayer;

public class Frame {
	public static final int FRAME_TYPE_I = 0;
	public static final int FRAME_TYPE_P = 1;
	public static final int FRAME_TYPE_SPS = 2;
	public static final int FRAME_TYPE_PPS = 3;
	public static final int FRAME_TYPE_OTHERS = 4;
	
	byte data[];
	int type;
	
	public Frame(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}
}
