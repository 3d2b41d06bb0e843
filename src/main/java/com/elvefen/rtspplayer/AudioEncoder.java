/*
 * Abstract audio encoder with a factory that picks an implementation by encoding name.
 */
package com.elvefen.rtspplayer;

public abstract class AudioEncoder {

	/**
	 * Only the PCMU name yields an encoder; any other name returns null.
	 */
	public static AudioEncoder getInstance(String encodingName) {
		if(encodingName.equals(MediaEncodingNames.ENCODING_NAME_PCMU)) {
			return new AudioEncoder_PCMU();
		} else {
			return null;
		}
	}
	
	public abstract void put(short[] lpcmBuffer);
	
	public abstract byte[] get();

	public abstract void stop();
	
}
