/*
 * Builds an MP4 file holding one H.264 video track from samples that arrive one at a time.
 * writeFileHeader must come first: it reserves 48 zero bytes so that the sample data starts at a
 * known offset. Each writeSample call turns the sample's 4-byte start code into a length prefix,
 * appends the sample, and records its size, key flag and arrival time in Chunk tables of up to 900
 * samples each. writeFileTrailer then fills the reserved header through the RandomAccessFile and
 * appends a moov box. The moov box is built from those tables by nested get_ methods, each of
 * which wraps its fields with merge_data.
 */
package com.elvefen.rtspplayer;

import android.os.SystemClock;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * The counters and tables only grow and nothing resets them, so one instance serves one output
 * file.
 */
class MP4Container extends VideoContainer {
	private static final String LOG_TAG = "RtspPlayer-MP4Container";	
	/**
	 * Timescale units per second; because the sample gaps are measured with
	 * SystemClock.uptimeMillis, every duration and delta is in milliseconds.
	 */
	private static final int TIME_SCALE = 1000;
	/**
	 * Must equal what get_ftyp produces: an 8-byte header, a 4-byte brand, a 4-byte version and 16
	 * bytes of brands, which makes 32.
	 */
	private static final int FTYP_LENGTH = 32;
	private static final int FREE_LENGTH = 8;
	private static final int MDAT_HEADER_LENGTH = 8;
	/**
	 * 48 bytes: the first chunk's sample data begins right after the reserved ftyp, free and mdat
	 * header bytes.
	 */
	private static final int FIRST_CHUNK_OFFSET_IN_FILE = FTYP_LENGTH + FREE_LENGTH + MDAT_HEADER_LENGTH;
	private static final int PARAMETER_LARGEST_TRACK_ID = 1;
	private static final int PARAMETER_SPS_NUMBER = 1;
	private static final int PARAMETER_PPS_NUMBER = 1;
	private static final int PARAMETER_NAL_LENGTH = 4;
	private static final int PARAMETER_DEFAULT_ENTRY_NUMBER = 1;
	/**
	 * Each stts entry covers exactly one sample, so the table has one entry per sample.
	 */
	private static final byte[] PARAMETER_SAMPLE_DELTA_COUNT = new byte[] {0x00, 0x00, 0x00, 0x01};
	/**
	 * Placeholder delta for the newest sample, replaced once the next sample arrives; the file's
	 * last sample keeps it.
	 */
	private static final byte[] PARAMETER_DEFAULT_SAMPLE_DELTA = new byte[] {0x00, 0x00, 0x00, 100};
	
	private int mWidth;
	private int mHeight;
	private byte[] mSPS;
	private byte[] mPPS;
	private int mDuration = 0; /// The total playing time.
	private int mSampleCount = 0;
	/**
	 * Byte total of all written samples, which sets the mdat size.
	 */
	private int mTotalSampleSize = 0;

	/**
	 * Chunks in file order; mCurrentChunk is always the last element and receives new samples.
	 */
	private ArrayList<Chunk> mChunks = new ArrayList<Chunk>();
	private Chunk mCurrentChunk;
    /**
     * The 1-based numbers of key samples, each already packed as 4 big-endian bytes to become stss
     * entries.
     */
    private ArrayList<byte[]> mRandomAccessPointList = new ArrayList<byte[]>();
    /**
     * -1 marks that no sample has arrived yet, so the first sample produces no delta.
     */
    private long mPreviousSampleTime = -1;
    
    /**
     * SPS and PPS go into avcC as given, each preceded by its 16-bit length.
     */
    public MP4Container(int width, int height, byte[] SPS, byte[] PPS) {
    	mWidth = width;
    	mHeight = height;
    	mSPS = SPS;
    	mPPS = PPS;
    }
    
    @Override
    public void writeFileHeader(FileOutputStream fos) throws IOException {
    	// The first 32 bytes is for ftyp, the next 8 bytes is for free and the last 8 bytes is for mdat.
    	fos.write(get_reserved_file_header());
    }

	@Override
	public void writeSample(FileOutputStream fos, byte[] sample, boolean isVideoSample, boolean isKeySample) throws IOException {
		// This rewrites the caller's array in place, so it must run before the write.
		convert_annexb_to_mp4_mode(sample);
		fos.write(sample, 0, sample.length);
		// The recorded size is the full sample length, including the 4-byte length prefix.
		add_sample_size_info(sample.length, isKeySample);
	}
	
	@Override
	public void writeFileTrailer(FileOutputStream fos, RandomAccessFile raf) throws IOException {
		// At least two samples with a positive gap are needed: with one sample mDuration stays 0,
		// only the log is written, and the header keeps its zeros.
		if(mDuration > 0 && mSampleCount > 0) {
			// Write ftyp, free and mdat box.
			raf.seek(0);
	    	raf.write(get_ftyp());
	    	raf.write(get_free());
	    	raf.write(get_mdat_header());
	    	
			// Write moov box.
			fos.write(get_moov());
		} else {
			Log.e(LOG_TAG, "Empty sample in file!");
		}
	}
    
	@Override
	public void showLog() {
		// The frame rate uses float division, so a zero duration prints Infinity instead of
		// throwing; 300 samples over 10000 ms give 30.0.
		Log.d(LOG_TAG, "MP4 format :\n" +
				"width = " + mWidth + ", " + 
				"height = " + mHeight + ", " +
				"frame rate = " + (float)(mSampleCount * TIME_SCALE) / mDuration + ", " +
				"time = " + mDuration + ",\n" +
				"sample count = " + mSampleCount + ", " +
				"total sample size = " + mTotalSampleSize);
	}
	
	private byte[] get_ftyp() {
		String name = "ftyp";
		byte[] full_box_extended_bytes = null;
		byte[] major_brand = "isom".getBytes();
		// Big-endian 00 00 02 00.
		byte[] minor_version = convert_int_to_bytes(0x00000200);
		// Four 4-character brands, 16 bytes in total.
		byte[] compatible_brands = "isomiso2avc1mp41".getBytes();
		
		byte[] ftyp = merge_data(name, full_box_extended_bytes, 
				major_brand, minor_version, compatible_brands);
		return ftyp;
	}

	private byte[] get_free() {
		String name = "free";
		byte[] full_box_extended_bytes = null;
		
		// An empty box that is just its 8-byte header, filling the FREE_LENGTH slot.
		byte[] free = merge_data(name, full_box_extended_bytes);		
		return free;
	}
	
	private byte[] get_mdat_header() {
		byte[] mdat_header = new byte[MDAT_HEADER_LENGTH];
		// The mdat size counts its own header: 1,000,000 sample bytes give 1,000,008.
		byte[] length = convert_int_to_bytes(MDAT_HEADER_LENGTH + mTotalSampleSize);
		byte[] name = "mdat".getBytes();

		System.arraycopy(length, 0, mdat_header, 0, 4);
		System.arraycopy(name, 0, mdat_header, 4, 4);
		
		return mdat_header;
	}
	
	private byte[] get_moov() {
		String name = "moov";
		byte[] full_box_extended_bytes = null;
		byte[] mvhd = get_mvhd();
		byte[] trak = get_trak();
		
		byte[] moov = merge_data(name, full_box_extended_bytes, mvhd, trak);
		return moov;		
	}
	
	private byte[] get_mvhd() {
		String name = "mvhd";
		// Version 0 selects 32-bit time and duration fields.
		byte[] full_box_extended_bytes = zero_bytes(4);
		byte[] creation_time = zero_bytes(4); // unused
		byte[] modification_time = zero_bytes(4); // unused
		byte[] timescale = convert_int_to_bytes(TIME_SCALE);
		byte[] duration = convert_int_to_bytes(mDuration);
		// Rate 1.0 in 16.16 fixed point; the volume below is 1.0 in 8.8.
		byte[] rate = new byte[] {0x00, 0x01, 0x00, 0x00};
		byte[] volume = new byte[] {0x01, 0x00};
		byte[] reserved = zero_bytes(10);
		byte[] mp4_matrix = new byte[] {
				0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // (a b u) = (0x00010000 0 0)
				0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // (c d v) = (0 0x00010000 0)
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00, // (x y w) = (0 0 0x40000000)
				};
		byte[] pre_defined = zero_bytes(24);
		// The single track has ID 1, so the next free ID is 2.
		byte[] next_track_ID = convert_int_to_bytes(PARAMETER_LARGEST_TRACK_ID + 1);
		
		byte[] mvhd = merge_data(name, full_box_extended_bytes, creation_time, modification_time, 
				timescale, duration, rate, volume, reserved, mp4_matrix, pre_defined, next_track_ID);
		return mvhd;		
	}
	
	private byte[] get_trak() {
		String name = "trak";
		byte[] full_box_extended_bytes = null;
		byte[] tkhd = get_tkhd();
		byte[] mdia = get_mdia();
		
		byte[] trak = merge_data(name, full_box_extended_bytes, tkhd, mdia);		
		return trak;
	}

	private byte[] get_tkhd() {
		String name = "tkhd";
		// Version 0 with flags 0x00000F, setting the low four flag bits.
		byte[] full_box_extended_bytes = new byte[] {0x00, 0x00, 0x00, 0x0F};
		byte[] creation_time = zero_bytes(4); // unused
		byte[] modification_time = zero_bytes(4); // unused
		byte[] track_ID = convert_int_to_bytes(PARAMETER_LARGEST_TRACK_ID);
		byte[] reserved_1 = zero_bytes(4);
		byte[] duration = convert_int_to_bytes(mDuration);
		byte[] reserved_2 = zero_bytes(8);
		byte[] layer = zero_bytes(2);
		byte[] alternate_group = zero_bytes(2);
		byte[] volume = zero_bytes(2);
		byte[] reserved_3 = zero_bytes(2);
		byte[] mp4_matrix = new byte[] {
				0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // (a b u) = (0x00010000 0 0)
				0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // (c d v) = (0 0x00010000 0)
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00, // (x y w) = (0 0 0x40000000)
				};
		// 16.16 fixed point
		byte[] width = convert_int_to_bytes(mWidth << 16);
		// A height of 480 becomes 0x01E00000.
		byte[] height = convert_int_to_bytes(mHeight << 16);
		
		byte[] tkhd = merge_data(name, full_box_extended_bytes, creation_time, modification_time, 
				track_ID, reserved_1, duration, reserved_2, layer, alternate_group, volume, 
				reserved_3, mp4_matrix, width, height);
		return tkhd;
	}
	
	private byte[] get_mdia() {
		String name = "mdia";
	        byte[] full_box_extended_bytes = null;
	        byte[] mdhd = get_mdhd();
	        byte[] hdlr = get_hdlr();
	        byte[] minf = get_minf();
	
	        byte[] mdia = merge_data(name, full_box_extended_bytes, mdhd, hdlr, minf);              
	        return mdia;
	}
	
	private byte[] get_mdhd() {
		String name = "mdhd";
		byte[] full_box_extended_bytes = zero_bytes(4);
		byte[] creation_time = zero_bytes(4); // unused
		byte[] modification_time = zero_bytes(4); // unused
		byte[] timescale = convert_int_to_bytes(TIME_SCALE);
		// Same timescale and duration as mvhd, so the media and movie lengths agree.
		byte[] duration = convert_int_to_bytes(mDuration);
		byte[] language = new byte[] {0x55, (byte)0xC4};
		byte[] pre_defined = zero_bytes(2);
		
		byte[] mdhd = merge_data(name, full_box_extended_bytes, creation_time, modification_time, 
				timescale, duration, language, pre_defined);		
		return mdhd;		
	}
	
	private byte[] get_hdlr() {
		String name = "hdlr";
		byte[] full_box_extended_bytes = zero_bytes(4);
		byte[] pre_defined = zero_bytes(4);
		byte[] handler_type = "vide".getBytes();
		byte[] reserved = zero_bytes(12);
		byte[] handler_name = "VideoHandler".getBytes();
		byte[] handler_name_end = new byte[1]; // The name ends with 0x00.
		
		byte[] hdlr = merge_data(name, full_box_extended_bytes, pre_defined, handler_type, reserved, 
				handler_name, handler_name_end);		
		return hdlr;		
	}
	
	private byte[] get_minf() {
		String name = "minf";
		byte[] full_box_extended_bytes = null;
		byte[] vmhd = get_vmhd();
		byte[] dinf = get_dinf();
		byte[] stbl = get_stbl();
			
		byte[] minf = merge_data(name, full_box_extended_bytes, vmhd, dinf, stbl);
		return minf;		
	}
	
	private byte[] get_vmhd() {
		String name = "vmhd";
		// vmhd carries flags 1.
		byte[] full_box_extended_bytes = new byte[] {0x00, 0x00, 0x00, 0x01};
		byte[] graphicsmode = zero_bytes(2);
		byte[] opcolor = zero_bytes(6);
		
		byte[] vmhd = merge_data(name, full_box_extended_bytes, graphicsmode, opcolor);		
		return vmhd;
	}
	
	private byte[] get_dinf() {
		String name = "dinf";
		byte[] full_box_extended_bytes = null;
		byte[] dref = get_dref();
					
		byte[] dinf = merge_data(name, full_box_extended_bytes, dref);		
		return dinf;
	}
	
	private byte[] get_dref() {
		String name = "dref";
		byte[] full_box_extended_bytes = zero_bytes(4);
		// dref holds exactly one entry, the url box below.
		byte[] entry_count = convert_int_to_bytes(PARAMETER_DEFAULT_ENTRY_NUMBER);
		byte[] url = get_url();
		
		byte[] dref = merge_data(name, full_box_extended_bytes, entry_count, url);		
		return dref;
	}
	
	private byte[] get_url() {
		String name = "url ";
		// Flag 1 marks the media as stored in this same file, so the box carries no location
		// string.
		byte[] full_box_extended_bytes = new byte[] {0x00, 0x00, 0x00, 0x01};
		
		byte[] url = merge_data(name, full_box_extended_bytes);					
		return url;
	}
		
	private byte[] get_stbl() {
		String name = "stbl";
		byte[] full_box_extended_bytes = null;
		byte[] stsd = get_stsd();
		byte[] stts = get_stts();
		byte[] stss = get_stss();
		byte[] stsc = get_stsc();
		byte[] stsz = get_stsz();
		byte[] stco = get_stco();
		
		// The sample tables are nested in this order: description, timing, sync, sample-to-chunk,
		// sizes, offsets.
		byte[] stbl = merge_data(name, full_box_extended_bytes, stsd, stts, stss, stsc, stsz, stco);		
		return stbl;
	}

	private byte[] get_stsd() {
		String name = "stsd";
		byte[] full_box_extended_bytes = zero_bytes(4);
		byte[] entry_count = convert_int_to_bytes(PARAMETER_DEFAULT_ENTRY_NUMBER);
		byte[] avc1 = get_avc1();
		
		byte[] stsd = merge_data(name, full_box_extended_bytes, entry_count, avc1);
		return stsd;
	}
	
	private byte[] get_avc1() {
		String name = "avc1";
		byte[] full_box_extended_bytes = null;
		byte[] reserved_1 = zero_bytes(6);
		// Index 1 points at the single url entry in dref.
		byte[] data_reference_index = convert_half_int_to_bytes(0x0001);
		byte[] pre_defined_1 = zero_bytes(2);
		byte[] reserved_2 = zero_bytes(2);
		byte[] pre_defined_2 = zero_bytes(12);
		// Only the low 16 bits of the width and height are kept.
		byte[] width = convert_half_int_to_bytes(mWidth);
		byte[] height = convert_half_int_to_bytes(mHeight);
		// 72 in 16.16 fixed point.
		byte[] horizresolution = new byte[] {0x00, 0x48, 0x00, 0x00};
		byte[] vertresolution = new byte[] {0x00, 0x48, 0x00, 0x00};
		byte[] reserved_3 = zero_bytes(4);
		byte[] frame_count = new byte[] {0x00, 0x01};
		byte[] compressorname = zero_bytes(32);
		// 0x18 is 24.
		byte[] depth = new byte[] {0x00, 0x18};
		byte[] pre_defined = new byte[] {(byte)0xFF, (byte)0xFF};
		byte[] avcC = get_avcC();
		
		byte[] avc1 = merge_data(name, full_box_extended_bytes, reserved_1, data_reference_index, pre_defined_1, reserved_2, 
				pre_defined_2, width, height, horizresolution, vertresolution, reserved_3, frame_count, compressorname, 
				depth, pre_defined, avcC);
		return avc1;
	}
	
	private byte[] get_avcC() {
		String name = "avcC";
		byte[] full_box_extended_bytes = null;
		byte[] configurationVersion = new byte[] {0x01};
		// The profile, compatibility and level bytes are fixed here, not read from mSPS.
		byte[] AVCprofiles = new byte[] {0x42, 0x00, 0x1E};
		// The low two bits give 3, meaning 4-byte NAL lengths, which matches the prefix written by
		// convert_annexb_to_mp4_mode.
		byte[] reserved_and_lengthSizeMinusOne = new byte[] {(byte) 0xFF};
		// The low five bits give 1, meaning one SPS follows.
		byte[] reserved_and_numOfSequenceParameterSets = new byte[] {(byte) 0xE1};
		byte[] sequenceParameterSetLength = convert_half_int_to_bytes(mSPS.length);
		byte[] sequenceParameterSetNALUnit = mSPS;
		byte[] reserved_and_numOfPictureParameterSets = new byte[] {0x01};
		byte[] pictureParameterSetLength = convert_half_int_to_bytes(mPPS.length);
		byte[] pictureParameterSetNALUnit = mPPS;
		
		byte[] avcC = merge_data(name, full_box_extended_bytes, 
				configurationVersion, AVCprofiles, reserved_and_lengthSizeMinusOne, reserved_and_numOfSequenceParameterSets, 
				sequenceParameterSetLength, sequenceParameterSetNALUnit, reserved_and_numOfPictureParameterSets, 
				pictureParameterSetLength, pictureParameterSetNALUnit);
		return avcC;
	}
	
	private byte[] get_stts() {
		String name = "stts";
		byte[] full_box_extended_bytes = zero_bytes(4);
		// One (count 1, delta) pair per sample, 8 bytes each.
		byte[] entry_count = convert_int_to_bytes(mSampleCount);
		byte[] entries = new byte[mSampleCount * 8];
		
		for(int i = 0; i < mChunks.size(); i ++) {
			// The offset i * 900 * 8 is correct because a new chunk opens only when the previous
			// one is full, so every earlier chunk holds exactly 900 samples; with 1000 samples,
			// chunk 1 copies 7200 bytes at 0 and chunk 2 copies 800 bytes at 7200.
			System.arraycopy(mChunks.get(i).getSampleDeltaList(), 0, entries, i * Chunk.MAX_CHUNK_SIZE * 8, mChunks.get(i).samplesInChunk * 8);
		}
		
		byte[] stts = merge_data(name, full_box_extended_bytes, entry_count, entries);	
		return stts;
	}

	private byte[] get_stss() {
		String name = "stss";
        byte[] full_box_extended_bytes = zero_bytes(4);
        // Entries stay in recording order, which is ascending sample number.
        byte[] entry_count = convert_int_to_bytes(mRandomAccessPointList.size());
        byte[] entries = new byte[mRandomAccessPointList.size() * 4];
        
        for(int i = 0; i < mRandomAccessPointList.size(); i ++) {
        	System.arraycopy(mRandomAccessPointList.get(i), 0, entries, i * 4, 4);
        }

        byte[] stss = merge_data(name, full_box_extended_bytes, entry_count, entries);
        return stss;
	}

	private byte[] get_stsc() {
		String name = "stsc";
        byte[] full_box_extended_bytes = zero_bytes(4);
        // One stsc entry per chunk, even when neighbouring chunks hold the same sample count.
        byte[] entry_count = convert_int_to_bytes(mChunks.size());
        byte[] entries = new byte[mChunks.size() * 12]; // 12 means first_chunk + samples_per_chunk + sample_description_index
        byte[] first_chunk = null;
        byte[] samples_per_chunk = null;
        byte[] sample_description_index = null;
        
        for(int i = 0; i < mChunks.size(); i ++) {
        	first_chunk = convert_int_to_bytes(mChunks.get(i).firstChunk);
        	samples_per_chunk = convert_int_to_bytes(mChunks.get(i).samplesInChunk);
        	// This value is always 1, pointing at the single stsd entry.
        	sample_description_index = convert_int_to_bytes(mChunks.get(i).sampleIndex);
        	System.arraycopy(first_chunk, 0, entries, i * 12, 4);
        	System.arraycopy(samples_per_chunk, 0, entries, i * 12 + 4, 4);
        	System.arraycopy(sample_description_index, 0, entries, i * 12 + 8, 4);
        }

        byte[] stsc = merge_data(name, full_box_extended_bytes, entry_count, entries);
        return stsc;
	}

	private byte[] get_stsz() {
		String name = "stsz";
        byte[] full_box_extended_bytes = zero_bytes(4);
        // A size of 0 means every sample's size is listed in entries.
        byte[] sample_size = convert_int_to_bytes(0);
        byte[] sample_count = convert_int_to_bytes(mSampleCount);
        byte[] entries = new byte[mSampleCount * 4];

        for(int i = 0; i < mChunks.size(); i ++) {
			// Same slicing as stts, at 4 bytes per sample.
			System.arraycopy(mChunks.get(i).getSampleSizeList(), 0, entries, i * Chunk.MAX_CHUNK_SIZE * 4, mChunks.get(i).samplesInChunk * 4);
        }

        byte[] stsz = merge_data(name, full_box_extended_bytes, sample_size, sample_count, entries);
        return stsz;
	}

	private byte[] get_stco() {
		String name = "stco";
        byte[] full_box_extended_bytes = zero_bytes(4);
        byte[] entry_count = convert_int_to_bytes(mChunks.size());
        // Offsets are ints, so they go into 32-bit stco entries.
        byte[] entries = new byte[mChunks.size() * 4];
        byte[] chunk_offset = null;
        
        for(int i = 0; i < mChunks.size(); i ++) {
        	// the chunk's absolute file offset, as a 32-bit value
        	chunk_offset = convert_int_to_bytes(mChunks.get(i).chunkOffset);
        	System.arraycopy(chunk_offset, 0, entries, i * 4, 4);
        }

        byte[] stco = merge_data(name, full_box_extended_bytes, entry_count, entries);
        return stco;
	}
	
	private byte[] get_reserved_file_header() {
		byte[] reserved_file_header = zero_bytes(FTYP_LENGTH +  FREE_LENGTH + MDAT_HEADER_LENGTH);
		return reserved_file_header;
	}
	
	/**
	 * Lays out one box: a 4-byte big-endian total size, a 4-byte type, an optional 4-byte
	 * version/flags field, then each payload in argument order. get_free passes nothing else,
	 * giving the 8 bytes 00 00 00 08 'f' 'r' 'e' 'e'.
	 */
	private byte[] merge_data(String name, byte[] full_box_extended_bytes, byte[] ... datas) {
		int reserved_length = 8; // The first 4 bytes are for length, the last 4 bytes are for name.
		// When the extension is non-null, only its first 4 bytes are copied.
		int extended_length = (full_box_extended_bytes != null) ? 4 : 0; // The 4 bytes is for version and flags.
		int total_data_length = 0;
		int offset = 0;
		
		for(byte[] data : datas) {
			total_data_length += data.length; 
		}
		
		byte[] merged_data = new byte[reserved_length + extended_length + total_data_length];

		// The size field counts the whole box, header included.
		byte[] byte_length = convert_int_to_bytes(merged_data.length);
		System.arraycopy(byte_length, 0, merged_data, offset, 4);
		offset += 4;
		
		// Only the first 4 bytes of the name are copied, so every box type is a 4-character ASCII
		// name, hence the trailing space in "url ".
		byte[] byte_name = name.getBytes();
		System.arraycopy(byte_name, 0, merged_data, offset, 4);
		offset += 4;
		
		if(extended_length != 0) {
			System.arraycopy(full_box_extended_bytes, 0, merged_data, offset, 4);
			offset += 4;			
		}
		
		for(byte[] data : datas) {
			System.arraycopy(data, 0, merged_data, offset, data.length);
			offset += data.length;
		}
		
		return merged_data;
	}
	
	/**
	 * New Java arrays already start at zero; the loop only sets that explicitly.
	 */
	private byte[] zero_bytes(int length) {
		byte[] zero_bytes = new byte[length];
		
		for(int i = 0; i < length; i ++) {
			zero_bytes[i] = 0;
		}
		
		return zero_bytes;
	}
	
	/**
	 * Big-endian order; the unsigned shifts keep the bit pattern, so -1 becomes FF FF FF FF and
	 * 0x200 becomes 00 00 02 00.
	 */
	private byte[] convert_int_to_bytes(int value) {
		byte[] b = new byte[4];
		b[0] = (byte) (value >>> 24);
		b[1] = (byte) (value >>> 16);
		b[2] = (byte) (value >>> 8);
		b[3] = (byte) value;
		return b;
	}
	
	/**
	 * Keeps only the low 16 bits, big-endian.
	 */
	private byte[] convert_half_int_to_bytes(int value) {
		byte[] b = new byte[2];
		b[0] = (byte) (value >>> 8);
		b[1] = (byte) value;
		return b;
	}
	
	/**
	 * Assumes the sample is at least 4 bytes long and starts with a 4-byte start code before one
	 * NAL unit; a 1004-byte sample gets the prefix 00 00 03 E8, which is 1000.
	 */
	private void convert_annexb_to_mp4_mode(byte[] annexbBytes) {
		byte[] mp4BytesHeader = convert_int_to_bytes(annexbBytes.length - 4);
		System.arraycopy(mp4BytesHeader, 0, annexbBytes, 0, 4);
	}
	
    private void add_sample_size_info(int sampleSize, boolean isKeySample) {      
        mSampleCount ++;
        mTotalSampleSize += sampleSize;
        int sampleDelta = -1;
        
        if(isKeySample) {
            // mSampleCount was already incremented, so the numbers are 1-based as stss expects.
            mRandomAccessPointList.add(convert_int_to_bytes(mSampleCount));        
        }
        
        // Measure the time since the previous sample.
        long currentSampleTime = SystemClock.uptimeMillis();
        if(mPreviousSampleTime != -1) {
            // The gap between the previous sample and this one becomes the previous sample's
            // delta, not this sample's.
            sampleDelta = (int)(currentSampleTime - mPreviousSampleTime);
            mDuration += sampleDelta;        	
        }
        mPreviousSampleTime = currentSampleTime;
        
        // New a chunk when there is none yet or the previous one is full.
        if(mCurrentChunk == null) {
        	// The first chunk is chunk number 1 and starts at byte 48.
        	mCurrentChunk = new Chunk(mChunks.size() + 1, FIRST_CHUNK_OFFSET_IN_FILE);
        	mChunks.add(mCurrentChunk);
        } else if(mCurrentChunk.isFull()) {
            // The full chunk's last slot still holds the default 100; addSampleSizeInfo only
            // patches slots within the same chunk, so the measured gap must be written here before
            // moving on.
            mCurrentChunk.addLastSampleDeltaInChunk(sampleDelta);
        	// The next chunk starts right after this one's data: a chunk at 48 holding 1,000,000
        	// bytes puts the next one at 1,000,048.
        	int previousChunkOffset = mCurrentChunk.getChunkOffsetInFile();
        	
        	mCurrentChunk = new Chunk(mChunks.size() + 1, previousChunkOffset);
        	mChunks.add(mCurrentChunk);
        }
        
        // Add sample size info.
        mCurrentChunk.addSampleSizeInfo(sampleSize, sampleDelta);
    }
    
    /**
     * An inner class, so it shares the outer convert_int_to_bytes and delta constants.
     */
    class Chunk {
    	/**
    	 * The buffers below are sized for this many samples, and the stts and stsz slicing depends
    	 * on it.
    	 */
    	private static final int MAX_CHUNK_SIZE = 900;
    	
    	/**
    	 * firstChunk is this chunk's 1-based number; stsc and stco read these four fields
    	 * directly.
    	 */
    	int firstChunk;
    	int samplesInChunk;
    	int sampleIndex;
    	int chunkOffset;
    	private int totalSampleSize;
    	private byte[] sampleSizeList;
    	private byte[] sampleDeltaList;
    	
		public Chunk(int firstChunk, int chunkOffset) {
			this.firstChunk = firstChunk;
			samplesInChunk = 0;
			sampleIndex = 1;
			this.chunkOffset = chunkOffset;
			totalSampleSize = 0;
			// Preallocated as 3600 bytes for sizes and 7200 bytes for delta pairs.
			sampleSizeList = new byte[4 * MAX_CHUNK_SIZE];
			sampleDeltaList = new byte[8 * MAX_CHUNK_SIZE];
		}

		/**
		 * Stores the size, patches the previous slot's delta with the gap just measured, then puts
		 * the default pair in this sample's slot.
		 */
		void addSampleSizeInfo(int sampleSize, int sampleDelta) {
			byte[] size = convert_int_to_bytes(sampleSize);

			System.arraycopy(size, 0, sampleSizeList, samplesInChunk * 4, 4);
            // The first sample of a chunk has no earlier slot here, so the -1 passed for the
            // file's first sample is never stored.
            if(samplesInChunk > 0) {
                byte[] delta = convert_int_to_bytes(sampleDelta);
                System.arraycopy(PARAMETER_SAMPLE_DELTA_COUNT, 0, sampleDeltaList, (samplesInChunk - 1) * 8, 4);
                System.arraycopy(delta, 0, sampleDeltaList, (samplesInChunk - 1) * 8 + 4, 4);
            }
            System.arraycopy(PARAMETER_SAMPLE_DELTA_COUNT, 0, sampleDeltaList, samplesInChunk * 8, 4);
			System.arraycopy(PARAMETER_DEFAULT_SAMPLE_DELTA, 0, sampleDeltaList, samplesInChunk * 8 + 4, 4);
			
			samplesInChunk ++;
			totalSampleSize += sampleSize;
		}
		
		/**
		 * Needs at least one sample in the chunk; it overwrites only the delta half of the last
		 * pair.
		 */
		void addLastSampleDeltaInChunk(int sampleDelta) {
			byte[] delta = convert_int_to_bytes(sampleDelta);
			System.arraycopy(delta, 0, sampleDeltaList, (samplesInChunk - 1) * 8 + 4, 4);
		}
		
		boolean isFull() {
			if(samplesInChunk >= MAX_CHUNK_SIZE) {
				return true;
			} else {
				return false;				
			}
		}
		
		byte[] getSampleSizeList() {
			return sampleSizeList;
		}

		byte[] getSampleDeltaList() {
			return sampleDeltaList;
		}

		/**
		 * Returns the byte just past this chunk's data, which becomes the next chunk's offset.
		 */
		int getChunkOffsetInFile() {
			return chunkOffset + totalSampleSize;
		}
    }
}
