package com.elvefen.rtspplayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class RtpPacket {

    private String TAG = "RtpPacket";
    private int tcp_interleave_frame = 4;
    private int channel;
    private int rtp_len;
    private int version;
    private boolean padding;
    private boolean extensions;
    private int cc;
    private boolean marker;
    private int payloadType;
    private int seqNumber;
    private long timestamp;
    private long ssrc;
    private byte[] payload;

    public RtpPacket(byte[] buffer, int packet_length) {
        version = 2;
        channel = 0;
        padding = false;
        extensions = false;
        cc = 0;
        marker = false;

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

        try {
            int b = in.read() & 0xff;

            if (b == 0x24) {
                // interleave read channel
                channel = in.read() & 0xff;
                rtp_len = (in.read() & 0xff) << 8;
                rtp_len |= in.read() & 0xff;
                // next byte
                b = in.read() & 0xff;
            }else{
                rtp_len = packet_length;
            }

            version = (b & 0xC0) >> 6;
            padding = (b & 32) == 32;
            extensions = (b & 16) == 16;
            cc = b & 15;

            // next byte
            b = in.read() & 0xff;
            marker = (b & 0x80) == 0x80;
            payloadType = (b & 0x7f);

            seqNumber = (in.read() & 0xff) << 8;
            seqNumber |= in.read() & 0xff;

            timestamp = (in.read() & 0xffL) << 24;
            timestamp |= (in.read() & 0xffL) << 16;
            timestamp |= (in.read() & 0xff) << 8;
            timestamp |= in.read() & 0xff;

            ssrc = (in.read() & 0xffL) << 24;
            ssrc |= (in.read() & 0xffL) << 16;
            ssrc |= (in.read() & 0xff) << 8;
            ssrc |= in.read() & 0xff;

            // the payload follows the CSRC list
            in.skipBytes(4 * getCsrcCount());
            payload = new byte[getPayloadLength()];
            in.read(payload, 0, getPayloadLength());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getChannel() {
        if (rtp_len < 12) {
            return -1;
        } else {
            return channel;
        }
    }

    public int getLength() {
        return rtp_len;
    }

    public int getHeaderLength() {
        if (rtp_len < 12)
            return rtp_len;
        return 12 + 4 * getCsrcCount();
    }

    public int getPayloadLength() {
        if (rtp_len < 12) {
            return 0;
        }

        int headerLength = getHeaderLength();
        if (headerLength > rtp_len) {
            return 0;
        }

        return rtp_len - headerLength;
    }

    /*
     * Version field that identifies the RTP version. This field should version
     * 2.
     */
    public int getVersion() {
        if (rtp_len < 12) {
            return 0;
        } else {
            return version;
        }
    }

    /*
     * If the padding bit is set, the packet contains one or more additional
     * padding octets at the end which are not part of the payload.
     */
    public boolean hasPadding() {
        if (rtp_len < 12) {
            return false;
        } else {
            return padding;
        }
    }

    public boolean hasExtension() {
        if (rtp_len < 12) {
            return false;
        } else {
            return extensions;
        }
    }

    /*
     * CC contains the number of CSRC identifiers that follow the fixed header.
     */
    public int getCsrcCount() {
        if (rtp_len < 12) {
            return 0;
        } else {
            return cc;
        }
    }

    public int getRTPLength() {
        return rtp_len;
    }

    /*
     * If the payload type marker bit is set, then the following packet is
     * required to be interpreted by the application.
     */
    public boolean hasMarker() {
        if (rtp_len < 12) {
            return false;
        } else {
            return marker;
        }
    }

    /*
     * The payload type identifies the format of the RTP payload and determines
     * its interpretation by the application.
     */
    public int getPayloadType() {
        if (rtp_len < 12) {
            return -1;
        } else {
            return payloadType;
        }
    }

    /*
     * This field identifies the position of the RTP packet in the sequence of
     * the packets. The initial value should be random.
     */
    public int getSequenceNumber() {
        if (rtp_len < 12) {
            return 0;
        } else {
            return seqNumber;
        }
    }

    /*
     * The timestamp identifies the sampling instant of the first octet in the
     * packet. The initial value should be random.
     */
    public long getTimestamp() {
        if (rtp_len < 12) {
            return 0;
        } else {
            return timestamp;
        }
    }

    /*
     * Identifies the synchronization source(SSRC)
     */
    public long getSsrc() {
        if (rtp_len < 12) {
            return 0;
        } else {
            return ssrc;
        }
    }

    public byte[] getPayload() {
        return payload;
    }

    private static int getInt(byte b) {
        return (b + 256) % 256;
    }

    private static long getLong(byte[] data, int begin, int end) {
        long n = 0;
        for (int i = begin; i < end; i++) {
            n <<= 8;
            n += data[i] & 0xFF;
        }
        return n;
    }

    private static int getInt(byte[] data, int begin, int end) {
        return (int) getLong(data, begin, end);
    }

    private static boolean getBit(byte b, int bit){
        if (b >> bit == 1) {
            return true;
        }

        return false;
    }
}
