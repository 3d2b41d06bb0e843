/*
 * Stand-in (stubs/) for com.FFmpeg.ffmpeg, the wrapper of a native H.264 decoder that no registry
 * serves. It hands the decoding to jcodec's pure-Java H.264 decoder and gives each picture as
 * RGB_565, two bytes a pixel in the order that Bitmap.copyPixelsFromBuffer reads.
 */
package com.FFmpeg;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ffmpeg {
	private static final int NAL_TYPE_SLICE = 1;
	private static final int NAL_TYPE_IDR = 5;
	private static final int NAL_TYPE_SPS = 7;
	private static final int NAL_TYPE_PPS = 8;

	private H264Decoder decoder;
	private int width;
	private int height;
	private ByteBuffer sps;
	private ByteBuffer pps;

	/** A decoder for pictures of that size; -1 when it can't be had. */
	public int Init(int width, int height) {
		if (width <= 0 || height <= 0) {
			return -1;
		}
		this.width = width;
		this.height = height;
		decoder = new H264Decoder();
		return 0;
	}

	/**
	 * Takes Annex B data of one or more NAL units. Parameter sets are kept; slices are decoded with
	 * them into out. Returns the bytes written, or 0 when no picture came out.
	 */
	public int DecoderNal(byte[] nal, int length, byte[] out) {
		List<ByteBuffer> slices = new ArrayList<ByteBuffer>();
		ByteBuffer data = ByteBuffer.wrap(nal, 0, length);
		ByteBuffer unit;
		while ((unit = H264Utils.nextNALUnit(data)) != null) {
			if (!unit.hasRemaining()) {
				continue;
			}
			int type = unit.get(unit.position()) & 0x1f;
			if (type == NAL_TYPE_SPS) {
				sps = copy(unit);
			} else if (type == NAL_TYPE_PPS) {
				pps = copy(unit);
			} else if (type == NAL_TYPE_SLICE || type == NAL_TYPE_IDR) {
				slices.add(copy(unit));
			}
		}
		if (decoder == null || slices.isEmpty() || sps == null || pps == null
				|| out.length < width * height * 2) {
			return 0;
		}
		// jcodec takes the parameter sets with each slice, and unescapes what it is given in place.
		List<ByteBuffer> units = new ArrayList<ByteBuffer>();
		units.add(copy(sps));
		units.add(copy(pps));
		units.addAll(slices);
		Picture picture;
		try {
			picture = decoder.decodeFrameFromNals(units,
					Picture.create(width, height, ColorSpace.YUV420J).getData());
		} catch (RuntimeException e) {
			return 0;
		}
		if (picture == null) {
			return 0;
		}
		toRGB565(picture, out);
		return width * height * 2;
	}

	public void Destroy() {
		decoder = null;
	}

	private static ByteBuffer copy(ByteBuffer unit) {
		ByteBuffer copy = ByteBuffer.allocate(unit.remaining());
		copy.put(unit.duplicate());
		copy.flip();
		return copy;
	}

	/** BT.601 video range YUV 4:2:0 (jcodec keeps samples less 128) to little-endian RGB_565. */
	private void toRGB565(Picture picture, byte[] out) {
		byte[] y = picture.getPlaneData(0);
		byte[] u = picture.getPlaneData(1);
		byte[] v = picture.getPlaneData(2);
		int lumaStride = picture.getPlaneWidth(0);
		int chromaStride = picture.getPlaneWidth(1);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = 298 * (y[row * lumaStride + col] + 128 - 16);
				int chroma = (row >> 1) * chromaStride + (col >> 1);
				int d = u[chroma];
				int e = v[chroma];
				int r = clip((c + 409 * e + 128) >> 8);
				int g = clip((c - 100 * d - 208 * e + 128) >> 8);
				int b = clip((c + 516 * d + 128) >> 8);
				int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int index = (row * width + col) * 2;
				out[index] = (byte) pixel;
				out[index + 1] = (byte) (pixel >> 8);
			}
		}
	}

	private static int clip(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
