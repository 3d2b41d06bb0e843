package com.elvefen.rtspplayer;

public abstract class AudioDecoder {

	/**
	 * Only the exact, case-sensitive name "PCMU" is supported; any other name returns null.
	 */
	public static AudioDecoder getInstance(String encodingName) {
		if(encodingName.equals(MediaEncodingNames.ENCODING_NAME_PCMU)) {
			return new AudioDecoder_PCMU();
		} else {
			return null;
		}
	}
	
	public abstract void put(byte[] audio);
	
	public abstract short[] get();

	public abstract void stop();
	
}
