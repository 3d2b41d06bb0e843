/*
 * Unit tests, run under Robolectric, of the player's building blocks: SDP parsing, H.264 NAL
 * assembly, splitting the interleaved TCP stream, RTP headers, jitter pacing, SPS picture size,
 * the decoding queue, lost-packet counting and the PCMU coders. The helpers rtp() and packet()
 * build packets byte by byte, so each test sets its own sequence numbers, timestamps and payloads.
 * Real SPS and PPS units come from SoftwareDecoderTest.encodeRedAndBlue(). The loss test plays
 * against a loopback server from MainActivityTest.
 */
package com.elvefen.rtspplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/** The rules under the jobs: parsing, packet and frame handling, pacing, loss counting, PCMU. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** An RTP packet with the given fields, behind the 4-byte interleaved prefix of channel. */
    static byte[] rtp(int channel, int payloadType, int seq, long timestamp, byte... payload) {
        // A 4-byte interleaved prefix plus a 12-byte RTP header: a 5-byte payload gives 21 bytes.
        ByteBuffer b = ByteBuffer.allocate(16 + payload.length);
        // The prefix is '$' (0x24), the channel, then the 16-bit length of the RTP part alone (12
        // + payload).
        b.put((byte) 0x24).put((byte) channel).putShort((short) (12 + payload.length));
        // 0x80 means version 2 with no padding, extension or CSRC. The marker stays clear while
        // payloadType is under 128. The timestamp keeps its low 32 bits, and the SSRC is always
        // 0x1234.
        b.put((byte) 0x80).put((byte) payloadType).putShort((short) seq).putInt((int) timestamp).putInt(0x1234);
        return b.put(payload).array();
    }

    /**
     * Always channel 0 and payload type 96. The payload is given as ints so that tests can write
     * 0x85 without casts.
     */
    static RtpPacket packet(int seq, long timestamp, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        byte[] data = rtp(0, 96, seq, timestamp, bytes);
        // The packet includes the interleaved prefix.
        return new RtpPacket(data, data.length);
    }

    @Test
    public void sdpParserReadsEachMediaAndSkipsMalformedLines() {
        // The malformed lines are a rtpmap without a number, an m= line with a non-numeric format,
        // and a non-numeric framerate. The asserts show they are skipped: the first video's values
        // survive, and the later control line still lands on the video.
        MediaDescriptor descriptor = new SDPparser().parse("v=0\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=framerate:15.00\r\n"
                + "a=rtpmap:broken\r\nm=video 0 RTP/AVP x\r\na=framerate:fast\r\na=control:stream=0\r\n"
                + "m=audio 0 RTP/AVP 0\r\na=control:stream=1\r\n");
        MediaDescriptor.VideoDescriptor video = descriptor.getVideo();
        assertEquals(96, video.mediaFormat);
        assertEquals("H264", video.encodingName);
        assertEquals(90000, video.sampleRate);
        assertEquals(15, video.frameRate);
        assertEquals("stream=0", video.trackName);
        // Static payload type 0 has no rtpmap here, yet it reads as PCMU at 8000 Hz with 1
        // channel.
        MediaDescriptor.AudioDescriptor audio = descriptor.getAudio();
        assertEquals("PCMU", audio.encodingName);
        assertEquals(8000, audio.sampleRate);
        assertEquals(1, audio.audioChannel);
        assertEquals("stream=1", audio.trackName);
        assertTrue(audio.matchSupportedMediaFormat());

        // A third rtpmap field gives the channel count; when absent, as for L16 below, the count
        // is 1.
        audio = new SDPparser().parse("m=audio 0 RTP/AVP 97\na=rtpmap:97 PCMU/16000/2\n").getAudio();
        assertEquals(Arrays.asList("PCMU", 16000, 2), Arrays.asList(audio.encodingName, audio.sampleRate, audio.audioChannel));
        audio = new SDPparser().parse("m=audio 0 RTP/AVP 97\na=rtpmap:97 L16/44100\n").getAudio();
        assertEquals(Arrays.asList("L16", 44100, 1), Arrays.asList(audio.encodingName, audio.sampleRate, audio.audioChannel));
        assertFalse(audio.matchSupportedMediaFormat());
    }

    @Test
    public void nalBufferBuildsFramesOfEachType() {
        NalBuffer buffer = new NalBuffer(1024);
        // Pairs of NAL unit type and expected frame type: 5 is I, 1 is P, 7 is SPS, 8 is PPS, and
        // 6 falls to OTHERS.
        int[][] types = {{5, Frame.FRAME_TYPE_I}, {1, Frame.FRAME_TYPE_P}, {7, Frame.FRAME_TYPE_SPS},
                {8, Frame.FRAME_TYPE_PPS}, {6, Frame.FRAME_TYPE_OTHERS}};
        for (int[] type : types) {
            // 0x60 sets nal_ref_idc to 3. A single-NAL packet comes back at once as one frame
            // behind a 4-byte start code.
            Frame frame = buffer.merge(packet(1, 0, (0x60 | type[0]), 9));
            assertEquals(type[1], frame.type);
            assertArrayEquals(new byte[] {0, 0, 0, 1, (byte) (0x60 | type[0]), 9}, frame.data);
        }

        // FU-A fragments: 0x7c is the indicator (NRI 3, type 28). The FU header 0x85 is start plus
        // type 5, 0x05 is a middle fragment and 0x45 is end plus type 5. The rebuilt NAL header is
        // (0x7c & 0xe0) | 5 = 0x65, followed by the joined payloads 1, 2, 3, 4.
        assertNull(buffer.merge(packet(2, 0, 0x7c, 0x85, 1, 2)));
        assertNull(buffer.merge(packet(3, 0, 0x7c, 0x05, 3)));
        Frame joined = buffer.merge(packet(4, 0, 0x7c, 0x45, 4));
        assertEquals(Frame.FRAME_TYPE_I, joined.type);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3, 4}, joined.data);
    }

    @Test
    public void nalBufferDropsABrokenFrameUntilTheNextKeyFrame() {
        NalBuffer buffer = new NalBuffer(1024);
        // While broken, a single P (0x41) and a fragmented P (0x81 start, 0x41 end) are dropped.
        // The key frame 0x65 passes and ends the broken state, so the P after it passes too.
        buffer.setFrameBroken();
        assertNull(buffer.merge(packet(1, 0, 0x41, 9)));
        assertNull(buffer.merge(packet(2, 0, 0x7c, 0x81, 1)));
        assertNull(buffer.merge(packet(3, 0, 0x7c, 0x41, 2)));
        assertEquals(Frame.FRAME_TYPE_I, buffer.merge(packet(4, 0, 0x65, 9)).type);
        assertEquals(Frame.FRAME_TYPE_P, buffer.merge(packet(5, 0, 0x41, 9)).type);

        // a fragmented frame longer than the buffer is dropped whole
        NalBuffer small = new NalBuffer(12);
        // Start code, header and the first 4 bytes make 9. The second fragment would bring the
        // frame to 13, over the 12 the buffer holds.
        assertNull(small.merge(packet(6, 0, 0x7c, 0x81, 1, 2, 3, 4)));
        assertNull(small.merge(packet(7, 0, 0x7c, 0x01, 5, 6, 7, 8)));
        assertNull(small.merge(packet(8, 0, 0x7c, 0x41, 9)));
        assertEquals(Frame.FRAME_TYPE_I, small.merge(packet(9, 0, 0x65, 9)).type);
    }

    @Test
    public void packetBufferSplitsTheInterleavedStream() {
        MediaDescriptor descriptor = new SDPparser().parse("m=video 0 RTP/AVP 96\na=rtpmap:96 H264/90000\n");
        // Channel 0 is declared as the video's, so packets on it are taken as video.
        descriptor.getVideo().interleavedChannel1 = 0;
        PacketBuffer buffer = new PacketBuffer(4800, descriptor.getVideo(), descriptor.getAudio());
        byte[] first = rtp(0, 96, 1, 0, new byte[20]);
        byte[] second = rtp(0, 96, 2, 0, new byte[30]);

        // Only 10 of the first packet's 36 bytes: nothing can be extracted until the rest arrives.
        buffer.add(first, 10);
        assertNull(buffer.extractRtpPacket());
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(first, 10, first.length - 10);
        rest.write(second, 0, second.length);
        // Three stray bytes between packets; the asserts show they are skipped and the next packet
        // is still found.
        rest.write(new byte[] {7, 7, 7}, 0, 3);
        rest.write(rtp(0, 96, 3, 0, new byte[5]), 0, 21);
        buffer.add(rest.toByteArray(), rest.size());
        assertEquals(1, buffer.extractRtpPacket().getSequenceNumber());
        assertEquals(30, buffer.extractRtpPacket().getPayloadLength());
        RtpPacket afterGarbage = buffer.extractRtpPacket();
        assertEquals(3, afterGarbage.getSequenceNumber());
        assertNull(buffer.extractRtpPacket());
        // rewind() starts the buffer afresh, and a whole packet added after it parses from its
        // start.
        buffer.rewind();
        buffer.add(first, first.length);
        assertEquals(1, buffer.extractRtpPacket().getSequenceNumber());
    }

    @Test
    public void rtpPacketReadsItsHeader() {
        // 0xb2 is version 2 with padding, extension and 2 CSRCs; 0xe0 is the marker plus type 96.
        // The timestamp 0x00010002 is 65538 and the SSRC is 3. The header is 12 + 2 × 4 = 20
        // bytes, which leaves 42 and 43 as the payload.
        byte[] data = {(byte) 0xb2, (byte) 0xe0, 0x12, 0x34, 0, 1, 0, 2, 0, 0, 0, 3, 1, 1, 1, 1, 2, 2, 2, 2, 42, 43};
        RtpPacket plain = new RtpPacket(data, data.length);
        assertEquals(2, plain.getVersion());
        assertTrue(plain.hasPadding());
        assertTrue(plain.hasExtension());
        assertEquals(2, plain.getCsrcCount());
        assertTrue(plain.hasMarker());
        assertEquals(96, plain.getPayloadType());
        assertEquals(0x1234, plain.getSequenceNumber());
        assertEquals(65538, plain.getTimestamp());
        assertEquals(3, plain.getSsrc());
        assertEquals(20, plain.getHeaderLength());
        assertArrayEquals(new byte[] {42, 43}, plain.getPayload());
        assertEquals(0, plain.getChannel());

        // getLength() is 12 + 160 = 172, without the 4-byte prefix; the channel comes from the
        // prefix.
        byte[] interleaved = rtp(2, 0, 7, 160, new byte[160]);
        RtpPacket audio = new RtpPacket(interleaved, interleaved.length);
        assertEquals(2, audio.getChannel());
        assertEquals(172, audio.getLength());
        assertEquals(160, audio.getPayloadLength());
    }

    @Test
    public void jitterBufferHoldsItsSpanThenPacesByTimestamps() {
        // Four packets 3000 units apart span 9000 units, 100 ms at 90 kHz, and are still not
        // ready; the fifth makes the buffer ready.
        JitterBuffer jitter = new JitterBuffer(100, 90000);
        for (int i = 0; i < 4; i++) {
            jitter.write(packet(i, (i + 1) * 3000L));
            assertFalse(jitter.ready());
        }
        assertEquals(0, jitter.GetNextInterval());
        jitter.write(packet(4, 15000));
        assertTrue(jitter.ready());
        jitter.read();
        // 3000 units a packet, shortened to 7/10 with the buffer at its span: 2100 at 90 kHz
        assertEquals(23333, jitter.GetNextInterval());
        for (int i = 1; i < 5; i++) {
            assertTrue(jitter.ready());
            jitter.read();
        }
        // All five packets have been read, so nothing is ready.
        assertFalse(jitter.ready());

        // after a reset it holds its whole span again
        jitter.reset();
        jitter.write(packet(5, 18000));
        jitter.write(packet(6, 21000));
        assertFalse(jitter.ready());
    }

    static SeqParameterSet highProfileSps(int widthInMbs, int heightInMapUnits) {
        // Profile 100 (High) puts chroma format and scaling-list fields ahead of the picture size,
        // which the parser has to step over.
        SeqParameterSet sps = new SeqParameterSet();
        sps.profileIdc = 100;
        sps.levelIdc = 31;
        sps.chromaFormatIdc = ColorSpace.YUV420J;
        sps.picOrderCntType = 0;
        sps.numRefFrames = 1;
        sps.frameMbsOnlyFlag = true;
        // Sizes count 16-pixel macroblocks: 80 × 16 = 1280 and 45 × 16 = 720.
        sps.picWidthInMbsMinus1 = widthInMbs - 1;
        sps.picHeightInMapUnitsMinus1 = heightInMapUnits - 1;
        return sps;
    }

    static int[] pictureSize(SeqParameterSet sps) {
        ByteBuffer out = ByteBuffer.allocate(512);
        // 0x67 is the NAL header of an SPS (nal_ref_idc 3, type 7), followed by the body that
        // jcodec writes, trimmed to the bytes written.
        out.put((byte) 0x67);
        sps.write(out);
        return new SPSparser().getWidthAndHeight(Arrays.copyOf(out.array(), out.position()));
    }

    @Test
    public void spsParserReadsThePictureSize() {
        // Drops the 4-byte start code. copyOfRange pads with zeros if the SPS is shorter than 100
        // bytes. Byte 1 is profile_idc, where 66 is Baseline.
        byte[] baseline = Arrays.copyOfRange(SoftwareDecoderTest.encodeRedAndBlue().get(0), 4, 100);
        assertEquals(66, baseline[1]);
        assertArrayEquals(new int[] {320, 240}, new SPSparser().getWidthAndHeight(baseline));
        assertArrayEquals(new int[] {1280, 720}, pictureSize(highProfileSps(80, 45)));

        // a 4x4 and an 8x8 scaling list ahead of the size
        SeqParameterSet scaled = highProfileSps(80, 45);
        // In H.264, lists 0–5 are 4×4 and lists 6–7 are 8×8. The values vary from entry to entry,
        // so their delta coding is not trivial to skip.
        scaled.scalingMatrix = new int[8][];
        scaled.scalingMatrix[1] = new int[16];
        scaled.scalingMatrix[6] = new int[64];
        for (int i = 0; i < 64; i++) {
            scaled.scalingMatrix[6][i] = 6 + i * 3;
            scaled.scalingMatrix[1][i % 16] = 40 - i % 16;
        }
        assertArrayEquals(new int[] {1280, 720}, pictureSize(scaled));

        // 1080 interlaced lines: 34 field-pair rows of 32 lines, less 8 cropped at the bottom
        SeqParameterSet interlaced = highProfileSps(120, 34);
        interlaced.frameMbsOnlyFlag = false;
        interlaced.frameCroppingFlag = true;
        // The crop unit is 2 lines of 4:2:0 chroma height × 2 for interlacing = 4 lines, so an
        // offset of 2 crops 8 lines: 34 × 32 = 1088, less 8, gives 1080.
        interlaced.frameCropBottomOffset = 2;
        assertArrayEquals(new int[] {1920, 1080}, pictureSize(interlaced));
    }

    @Test
    public void frameDecodingQueueKeepsUpWithTheStream() {
        FrameDecodingQueue queue = new FrameDecodingQueue(2);
        byte[] p = {1};
        byte[] key = {0};
        queue.put(p, Frame.FRAME_TYPE_P);
        queue.put(p, Frame.FRAME_TYPE_P);
        // Once the key frame is put, it is the only frame left: the two P frames ahead of it are
        // gone. assertEquals compares the arrays by identity.
        queue.put(key, Frame.FRAME_TYPE_I);
        assertEquals(key, queue.get());
        assertNull(queue.get());

        for (int i = 0; i < 3; i++) {
            queue.put(p, Frame.FRAME_TYPE_P);
        }
        // With 2 as the argument, four P frames in a row leave nothing to get. With -1, all 31 are
        // kept and the first comes back.
        queue.put(p, Frame.FRAME_TYPE_P);
        assertNull(queue.get());

        FrameDecodingQueue unknownRate = new FrameDecodingQueue(-1);
        for (int i = 0; i < 31; i++) {
            unknownRate.put(p, Frame.FRAME_TYPE_P);
        }
        assertEquals(p, unknownRate.get());
    }

    @Test
    public void countsLostPacketsAcrossGapsWrapsAndLatePackets() throws Exception {
        Device.setUp();
        List<byte[]> units = SoftwareDecoderTest.encodeRedAndBlue();
        // sprop-parameter-sets carries the SPS and PPS as Base64, without their start codes.
        String sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets="
                + Base64.encodeToString(Arrays.copyOfRange(units.get(0), 4, units.get(0).length), Base64.NO_WRAP) + ","
                + Base64.encodeToString(Arrays.copyOfRange(units.get(1), 4, units.get(1).length), Base64.NO_WRAP)
                + "\r\na=control:stream=0\r\n";
        // 65534, then 2 (65535, 0 and 1 lost), 7 (3 to 6 lost), 6 late, 7 again in order
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int seq : new int[] {65534, 2, 7, 6, 7}) {
            // Each packet is 20 bytes: 4 of prefix, 12 of header and a 4-byte payload whose NAL
            // type is 6.
            stream.write(rtp(0, 96, seq, 0, new byte[] {6, 1, 2, 3}), 0, 20);
        }
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> MainActivityTest.answer(peer, sdp, stream.toByteArray())).start();

        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
        RtspPlayer player = new RtspPlayer(new RtspPlayerTest.Listener(), holder);
        Device.createSurface(holder);
        assertTrue(player.play("rtsp://127.0.0.1:" + peer.getLocalPort() + "/test"));
        int[] totals = new int[2];
        // Each report is added to the totals. Five packets of 4 payload bytes make 20, which ends
        // the wait.
        Device.waitFor("five packets", 20000, () -> {
            RtspPlayer.RecentVideoInfo recent = player.getRecentVideoInfo();
            if (recent != null) {
                totals[0] += recent.dataCount;
                totals[1] += recent.lostPacketCount;
            }
            return totals[0] == 5 * 4;
        });
        // 3 lost across the wrap (65535, 0, 1) plus 4 in the gap (3 to 6) make 7; the late 6 and
        // the repeated 7 add nothing.
        assertEquals(7, totals[1]);
        player.stop();
        player.destroy();
        peer.close();
    }

    @Test
    public void pcmuCodersKeepEachSampleWithinItsStep() {
        short[] samples = {0, 5, -5, 100, -100, 1000, -5000, 20000, -32000, 32767, -32768};
        AudioEncoder encoder = AudioEncoder.getInstance("PCMU");
        encoder.put(samples);
        AudioDecoder decoder = AudioDecoder.getInstance("PCMU");
        decoder.put(encoder.get());
        short[] decoded = decoder.get();
        for (int i = 0; i < samples.length - 2; i++) {
            // The allowed error grows with the magnitude. For 1000 it is 1132 / 16 + 1 = 71.
            int step = (Math.abs(samples[i]) + 132) / 16 + 1;
            assertTrue(samples[i] + " -> " + decoded[i], Math.abs(decoded[i] - samples[i]) <= step);
        }
        // The two extremes are left out of the step check: 32767 and -32768 come back as ±32124.
        assertEquals(32124, decoded[samples.length - 2]);
        assertEquals(-32124, decoded[samples.length - 1]);
        // Unknown names give null, and names are case-sensitive: "pcmu" is not "PCMU".
        assertNull(AudioEncoder.getInstance("PCMA"));
        assertNull(AudioDecoder.getInstance("pcmu"));
    }
}
