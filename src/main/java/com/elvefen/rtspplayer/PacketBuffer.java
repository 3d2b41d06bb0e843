/*
 * Collects received bytes and splits them into RTSP interleaved frames: a 0x24 marker, a channel
 * byte from 0 to 3, a two-byte big-endian length, then that many packet bytes. Each frame is
 * returned as an RtpPacket. add writes at mTail, extractRtpPacket reads from mOffset, and rewind
 * moves unread bytes to the front. Without rewind, mTail only grows until add runs out of room and
 * drops everything unread. A bad header starts a scan for the next header matching a descriptor's
 * channel and payload type.
 */
package com.elvefen.rtspplayer;

import android.util.Log;

class PacketBuffer {

    private static final String LOG_TAG = "RtspPlayer-PacketBuffer";

    private static final int MESSAGE_NOT_ENOUGH_INFORMATION = -1;
    private static final int MESSAGE_BROKEN_PACKET = -2;

    private static final int SIZE_TCP_INTERLEAVED_FRAME = 4;

    private byte[] mBuffer;
    private int mMaxLength;
    private int mOffset = 0;
    private int mTail = 0;
    /**
     * Compared with the low seven bits of the second packet byte on each descriptor's
     * interleavedChannel2 while scanning for a header.
     */
    private int RTCP_PAYLOAD_TYPE = 74;

    private MediaDescriptor.VideoDescriptor mVideoDescriptor;
    private MediaDescriptor.AudioDescriptor mAudioDescriptor;

    public PacketBuffer(int length, MediaDescriptor.VideoDescriptor video_descriptor,
                        MediaDescriptor.AudioDescriptor audio_descriptor) {
        mBuffer = new byte[length];
        mMaxLength = length;
        mVideoDescriptor = video_descriptor;
        mAudioDescriptor = audio_descriptor;
    }

    public void add(byte[] data, int length) {
        if (mTail + length > mBuffer.length) {
            Log.e(LOG_TAG, "buffer will out of index, reset buffer");
            resetBuffer();
        }

        System.arraycopy(data, 0, mBuffer, mTail, length);
        mTail += length;
    }

    public void rewind() {
        byte[] oldBuffer = mBuffer.clone();

        System.arraycopy(oldBuffer, mOffset, mBuffer, 0, mTail - mOffset);

        // Afterwards the unread bytes start at index 0, freeing mOffset bytes at the end for the
        // next add.
        mTail = mTail - mOffset;
        mOffset = 0;
    }

    public RtpPacket extractRtpPacket() {
        int length = getRtpPacketLength();

        if (length == MESSAGE_BROKEN_PACKET) {
            Log.e(LOG_TAG, "broken packet (incorrect header), reset buffer");
            resetBuffer();
            return null;
        } else if (length == MESSAGE_NOT_ENOUGH_INFORMATION) {
            return null;
        } else if (length <= 12 || length > mMaxLength - SIZE_TCP_INTERLEAVED_FRAME) {
            Log.e(LOG_TAG, "broken packet (incorrect length), reset buffer");
            resetBuffer();
            return null;
        } else if (length + SIZE_TCP_INTERLEAVED_FRAME > remainDataLength()) {
            return null;
        } else {
            byte[] rtpPacketData = new byte[SIZE_TCP_INTERLEAVED_FRAME + length];
            System.arraycopy(mBuffer, mOffset, rtpPacketData, 0, length + SIZE_TCP_INTERLEAVED_FRAME);
            mOffset += length + SIZE_TCP_INTERLEAVED_FRAME;
            // The four-byte prefix stays in the copy; RtpPacket reads the channel and length from
            // it when the first byte is 0x24.
            RtpPacket rtpPacket = new RtpPacket(rtpPacketData,
                    rtpPacketData.length);
            return rtpPacket;
        }
    }

    private int remainDataLength() {
        return mTail - mOffset;
    }

    private void resetBuffer() {
        Log.e(LOG_TAG, "reset, dropped length = " + (mTail - mOffset));
        mOffset = 0;
        mTail = 0;
    }

    private int getRtpPacketLength() {
        if (remainDataLength() >= SIZE_TCP_INTERLEAVED_FRAME) {
            // Java bytes are signed, so channel bytes of 0x80 and above fail the >= 0 test. For
            // bytes 24 00 05 DC, the length read is 0x05DC = 1500.
            if (mBuffer[mOffset] == 0x24 && mBuffer[mOffset+1] >= 0 && mBuffer[mOffset+1] <= 3) {
                return getInt(mBuffer, mOffset + 2, mOffset + 4);
            } else {
                // A header found by the scan passes this same test and has at least six bytes
                // available, so the recursive call returns its length at once.
                if (findAndMoveToNextPacket()) {
                    return getRtpPacketLength();
                } else {
                    return MESSAGE_BROKEN_PACKET;
                }
            }
        }

        return MESSAGE_NOT_ENOUGH_INFORMATION;
    }

    // find and move offset to next interleaved header
    private boolean findAndMoveToNextPacket() {
        for (int i = mOffset; i < mTail - 1; i++) {
            if (mBuffer[i] == 0x24 && mBuffer[i+1] >= 0 && mBuffer[i+1] <= 3) {
                // The byte at i+5 holds the payload type; a candidate too near the end stops the
                // scan with false, which the caller treats as broken and clears the buffer.
                if (i+5 >= mTail) {
                    return false;
                }
                int payload_type = mBuffer[i + 5] & 0x7f;
                if (((mBuffer[i + 1] == mVideoDescriptor.interleavedChannel1 && payload_type == mVideoDescriptor.mediaFormat) ||
                        (mBuffer[i + 1] == mAudioDescriptor.interleavedChannel1 && payload_type == mAudioDescriptor.mediaFormat))) {
                    Log.e(LOG_TAG, "broken packet (incorrect header), dropped length = " + (i - mOffset));
                    mOffset = i;
                    return true;
                } else if (((mBuffer[i + 1] == mVideoDescriptor.interleavedChannel2 && payload_type == RTCP_PAYLOAD_TYPE) ||
                        (mBuffer[i + 1] == mAudioDescriptor.interleavedChannel2 && payload_type == RTCP_PAYLOAD_TYPE))) {
                    Log.e(LOG_TAG, "broken packet (incorrect header), dropped length = " + (i - mOffset));
                    mOffset = i;
                    return true;
                }
            }
        }
        return false;
    }

    private long getLong(byte[] data, int begin, int end) {
        long n = 0;
        for (int i = begin; i < end; i++) {
            n <<= 8;
            n += data[i] & 0xFF;
        }
        return n;
    }

    private int getInt(byte[] data, int begin, int end) {
        return (int) getLong(data, begin, end);
    }
}
