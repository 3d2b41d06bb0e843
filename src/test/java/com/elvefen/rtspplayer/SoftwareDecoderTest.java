/*
 * Checks that H264SoftwareDecoder turns one H.264 key frame into a 16-bit-per-pixel picture of the
 * same size. encodeRedAndBlue() uses jcodec to encode a 320×240 picture, red on its left half and
 * blue on its right, and returns its SPS, PPS and key frame. RulesTest also uses these units for
 * real SPS and PPS data. The test feeds SPS and PPS to initialize(), puts the key frame, and then
 * polls getData() for the output.
 */
package com.elvefen.rtspplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The decoding path below API 16, which LanVideoPlay takes on older devices. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareDecoderTest {

    /** SPS, PPS and a key frame, each behind a start code, of a picture red on the left, blue on the right. */
    static List<byte[]> encodeRedAndBlue() {
        Picture picture = Picture.create(320, 240, ColorSpace.YUV420J);
        for (int plane = 0; plane < 3; plane++) {
            int width = picture.getPlaneWidth(plane);
            byte[] data = picture.getPlaneData(plane);
            // Full-range Y, Cb, Cr values of red and blue.
            int[] red = {76, 85, 255};
            int[] blue = {29, 255, 107};
            for (int i = 0; i < data.length; i++) {
                // jcodec stores plane samples as signed bytes, the value less 128. The chroma
                // planes are half as wide, so width / 2 still splits each plane at the picture's
                // middle.
                data[i] = (byte) (((i % width < width / 2) ? red : blue)[plane] - 128);
            }
        }
        H264Encoder encoder = H264Encoder.createH264Encoder();
        ByteBuffer frame = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
        List<byte[]> units = new ArrayList<>();
        // nextNALUnit splits the stream at its start codes. Each unit gets 00 00 00 01 again: only
        // byte 3 is set, and the rest is already zero.
        for (ByteBuffer unit; (unit = H264Utils.nextNALUnit(frame)) != null; ) {
            byte[] withStartCode = new byte[4 + unit.remaining()];
            withStartCode[3] = 1;
            unit.get(withStartCode, 4, unit.remaining());
            units.add(withStartCode);
        }
        return units;
    }

    @Test
    public void decodesAKeyFrameIntoAPicture() throws Exception {
        List<byte[]> units = encodeRedAndBlue();
        assertEquals(Arrays.asList(7, 8, 5), Arrays.asList(units.get(0)[4] & 0x1f, units.get(1)[4] & 0x1f, units.get(2)[4] & 0x1f));
        H264SoftwareDecoder decoder = new H264SoftwareDecoder(() -> { }, 320, 240,
                new ShadowSurfaceView.FakeSurfaceHolder(), 320, 240, 15);
        // SPS first, then PPS, each with its start code.
        assertTrue(decoder.initialize(units.get(0), units.get(1)));
        decoder.putData(units.get(2), Frame.FRAME_TYPE_I);

        ByteBuffer[] image = new ByteBuffer[1];
        Device.waitFor("a decoded picture", 10000, () -> (image[0] = decoder.getData()) != null);
        ByteBuffer pixels = image[0].order(ByteOrder.LITTLE_ENDIAN);
        // Two bytes per pixel: 320 × 240 × 2 = 153600.
        assertEquals(320 * 240 * 2, pixels.capacity());
        // Row 120 at column 40 (red side) and column 280 (blue side); the byte offset is the pixel
        // index × 2.
        int left = pixels.getShort((120 * 320 + 40) * 2);
        int right = pixels.getShort((120 * 320 + 280) * 2);
        // In RGB565, red is the top 5 bits (>> 11) and blue the low 5 bits, each out of 31.
        assertTrue(Integer.toHexString(left), ((left >> 11) & 0x1f) > 24 && (left & 0x1f) < 8);
        assertTrue(Integer.toHexString(right), ((right >> 11) & 0x1f) < 8 && (right & 0x1f) > 24);
        decoder.stop();
    }
}
