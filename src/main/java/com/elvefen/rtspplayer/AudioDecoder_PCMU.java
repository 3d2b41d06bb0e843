/*
 * Decodes mu-law (PCMU) audio bytes into 16-bit linear PCM by table lookup. put converts a whole
 * byte array into a reusable short buffer, and get hands back that same buffer, so the caller
 * should use it before the next put overwrites it. stop has nothing to release.
 */
package com.elvefen.rtspplayer;

class AudioDecoder_PCMU extends AudioDecoder {

	/**
	 * Indexed by the unsigned byte value, 0..255: the first 128 entries are negative or zero and
	 * the last 128 are their positive mirrors.
	 */
	private static final short[] PCMUtoLinearPCM = new short[] {
		-32124, -31100, -30076, -29052, -28028, -27004, -25980, -24956,
		-23932, -22908, -21884, -20860, -19836, -18812, -17788, -16764,
		-15996, -15484, -14972, -14460, -13948, -13436, -12924, -12412,
		-11900, -11388, -10876, -10364, -9852, -9340, -8828, -8316,
		-7932, -7676, -7420, -7164, -6908, -6652, -6396, -6140,
		-5884, -5628, -5372, -5116, -4860, -4604, -4348, -4092,
		-3900, -3772, -3644, -3516, -3388, -3260, -3132, -3004,
		-2876, -2748, -2620, -2492, -2364, -2236, -2108, -1980,
		-1884, -1820, -1756, -1692, -1628, -1564, -1500, -1436,
		-1372, -1308, -1244, -1180, -1116, -1052, -988, -924,
		-876, -844, -812, -780, -748, -716, -684, -652,
		-620, -588, -556, -524, -492, -460, -428, -396,
		-372, -356, -340, -324, -308, -292, -276, -260,
		-244, -228, -212, -196, -180, -164, -148, -132,
		-120, -112, -104, -96, -88, -80, -72, -64,
		-56, -48, -40, -32, -24, -16, -8, 0,
		32124, 31100, 30076, 29052, 28028, 27004, 25980, 24956,
		23932, 22908, 21884, 20860, 19836, 18812, 17788, 16764,
		15996, 15484, 14972, 14460, 13948, 13436, 12924, 12412,
		11900, 11388, 10876, 10364, 9852, 9340, 8828, 8316,
		7932, 7676, 7420, 7164, 6908, 6652, 6396, 6140,
		5884, 5628, 5372, 5116, 4860, 4604, 4348, 4092,
		3900, 3772, 3644, 3516, 3388, 3260, 3132, 3004,
		2876, 2748, 2620, 2492, 2364, 2236, 2108, 1980,
		1884, 1820, 1756, 1692, 1628, 1564, 1500, 1436,
		1372, 1308, 1244, 1180, 1116, 1052, 988, 924,
		876, 844, 812, 780, 748, 716, 684, 652,
		620, 588, 556, 524, 492, 460, 428, 396,
		372, 356, 340, 324, 308, 292, 276, 260,
		244, 228, 212, 196, 180, 164, 148, 132,
		120, 112, 104, 96, 88, 80, 72, 64,
		56, 48, 40, 32, 24, 16, 8, 0 };
	
	short[] mLPCMAudio;
	
	public AudioDecoder_PCMU() {
	}

	@Override
	public void put(byte[] audio) {
		// The output array is reallocated only when the input length changes. Packets of the same
		// size reuse one buffer, and an array returned earlier by get is overwritten in place.
		if(mLPCMAudio == null || mLPCMAudio.length != audio.length) {
			mLPCMAudio = new short[audio.length];
		}
		for(int i=0; i<audio.length; i++) {
			// Masking with 0xFF turns the signed Java byte into 0..255. Without it, bytes
			// 0x80..0xFF would be negative indices; for example, byte -1 becomes index 255
			// instead.
			mLPCMAudio[i] = PCMUtoLinearPCM[audio[i] & 0xFF];
		}
	}

	@Override
	public short[] get() {
		// Returns null before the first put.
		return mLPCMAudio;
	}

	@Override
	public void stop() {
	}

}
