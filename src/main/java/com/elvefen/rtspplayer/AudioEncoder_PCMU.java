package com.elvefen.rtspplayer;

class AudioEncoder_PCMU extends AudioEncoder {

	byte[] mPcmuBuffer;
	
	public AudioEncoder_PCMU() {
	}

	@Override
	public void put(short[] lpcmBuffer) {
		final int BIAS = 0x84;
		// MAX + BIAS = 32767, so adding the bias after the clamp never overflows a short.
		final int MAX = 32635;
		int sign,exponent,mantissa;
		short pcm_val;
		
		if(mPcmuBuffer == null || mPcmuBuffer.length != lpcmBuffer.length) {
			mPcmuBuffer = new byte[lpcmBuffer.length];
		}
		
		for(int i=0; i<lpcmBuffer.length; i++) {
			/* get the sign and the magnitude of the value */
			pcm_val = lpcmBuffer[i]; 
			// The short is sign-extended, so a negative sample gives 0x80, which becomes the top
			// bit of the output byte.
			sign = (pcm_val & 0x8000) >> 8;
			if (sign != 0) {
				pcm_val = (short) -pcm_val;
			}
			// -32768 stays negative after negation, so clamp it too
			if (pcm_val > MAX || pcm_val < 0) pcm_val = MAX;

			/* convert from 16 bit linear to ulaw */
			pcm_val = (short) (pcm_val + BIAS);
			exponent = 7;
			// Stops at the highest set bit from 0x4000 down. The bias guarantees at least 0x80 is
			// set, so exponent ends no lower than 0. Example: sample 0 becomes 132, exponent 0 and
			// mantissa 0, and the inverted byte is 0xFF.
			for (int expMask = 0x4000; (pcm_val & expMask) == 0; exponent--, expMask >>= 1){
			}
				
			mantissa = (pcm_val >> (exponent+3)) & 0x0f;
			byte pcmu = (byte) (sign | exponent << 4 | mantissa);
			pcmu = (byte) ~pcmu;
			mPcmuBuffer[i] = pcmu;
		}

	}

	@Override
	public byte[] get() {
		return mPcmuBuffer;
	}

	@Override
	public void stop() {
		
	}
	
}
