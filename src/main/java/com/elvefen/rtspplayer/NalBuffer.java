/*
 * Rebuilds H.264 NAL units from RTP payloads and returns each completed unit as a Frame whose
 * bytes begin with a four-byte start code. Single-NAL packets complete a frame at once. FU-A
 * fragments are appended across calls from the start fragment to the end fragment, so they must
 * reach the same instance in order. While mFrameBroken is set, completed units are dropped until
 * an IDR unit (type 5) begins.
 */
package com.elvefen.rtspplayer;

import android.util.Log;

class NalBuffer {

    private static final byte[] NAL_START_CODE = { 0x00, 0x00, 0x00, 0x01 };

    private static final String LOG_TAG = "RtspPlayer-NalBuffer";

    private byte[] mBuffer;

    private int mOffset;
    private int mFrameType;
    private boolean mFrameBroken;

    public NalBuffer(int length) {
        mBuffer = new byte[length];
        // The start code stays in bytes 0 to 3 for the life of the buffer, so writing always
        // begins at offset 4.
        mOffset = 4;
        mFrameType = Frame.FRAME_TYPE_OTHERS;
        mFrameBroken = false;

        System.arraycopy(NAL_START_CODE, 0, mBuffer, 0, 4);
    }

    public void setFrameBroken() {
        mFrameBroken = true;
    }

    public Frame merge(RtpPacket rtpPacket) {
        // Checked first: a payload that would overflow discards the partial unit and marks the
        // stream broken, so output resumes only at the next IDR.
        if (mOffset + rtpPacket.getPayloadLength() > mBuffer.length) {
            Log.e(LOG_TAG, "buffer will out of index, reset buffer");
            resetBuffer();
            setFrameBroken();
            return null;
        }

        if (rtpPacket.getPayloadLength() < 1) {
            Log.e(LOG_TAG,
                    "invalid payload length : " + rtpPacket.getPayloadLength());
            return null;
        }

        byte[] payload = rtpPacket.getPayload();

        // fragmentation unit (FU-A)
        if ((payload[0] & 0x1f) == 28) {
            if (rtpPacket.getPayloadLength() < 2) {
                Log.e(LOG_TAG,
                        "invalid payload length : "
                                + rtpPacket.getPayloadLength());
                return null;
            }

            // start bit set: rebuild the NAL header from indicator and FU header
            if ((payload[1] & 0xc0) == 128) {
                mOffset = 4;
                // Keeps the NRI bits of the FU indicator and the type bits of the FU header,
                // dropping the F bit; indicator 0x7C with header 0x85 gives 0x65, an IDR unit, so
                // the frame is tagged I.
                byte unitHeader = (byte) (payload[0] & 0x60 | payload[1] & 0x1f);
                mBuffer[mOffset] = unitHeader;
                mOffset++;

                // SPS and PPS fragments are tagged OTHERS here, while the single-packet path tags
                // them SPS and PPS.
                if ((payload[1] & 0x1f) == 5) {
                    mFrameType = Frame.FRAME_TYPE_I;
                    mFrameBroken = false;
                } else if ((payload[1] & 0x1f) == 1)
                    mFrameType = Frame.FRAME_TYPE_P;
                else if ((payload[1] & 0x1f) == 7) {
                    mFrameType = Frame.FRAME_TYPE_OTHERS;
                }else if ((payload[1] & 0x1f) == 8) {
                    mFrameType = Frame.FRAME_TYPE_OTHERS;
                } else
                    mFrameType = Frame.FRAME_TYPE_OTHERS;
            }

            // The two FU bytes are skipped because the rebuilt header already stands in for them.
            System.arraycopy(payload, 2, mBuffer, mOffset, rtpPacket.getPayloadLength() - 2);
            mOffset += rtpPacket.getPayloadLength() - 2;

            // end bit set: the frame is complete
            if ((payload[1] & 0xc0) == 64) {
                Frame frame = getFrame();
                resetBuffer();
                return frame;
            }

            return null;
        } else if ((payload[0] & 0x1f) < 24) {
            // single NAL unit packet
            mOffset = 4;

            if ((payload[0] & 0x1f) == 5) {
                mFrameType = Frame.FRAME_TYPE_I;
                mFrameBroken = false;
            } else if ((payload[0] & 0x1f) == 1) {
                mFrameType = Frame.FRAME_TYPE_P;
            } else if ((payload[0] & 0x1f) == 7) {
                mFrameType = Frame.FRAME_TYPE_SPS;
            }else if ((payload[0] & 0x1f) == 8) {
                mFrameType = Frame.FRAME_TYPE_PPS;
            } else
                mFrameType = Frame.FRAME_TYPE_OTHERS;

            System.arraycopy(payload, 0, mBuffer, mOffset,
                    rtpPacket.getPayloadLength());
            mOffset += rtpPacket.getPayloadLength();
            Frame frame = getFrame();
            resetBuffer();
            return frame;
        } else {
            // Types 24 to 27 and 29 to 31 are dropped without touching the buffer.
            return null;
        }
    }

    private Frame getFrame() {
        // A null here means the unit was completed but suppressed; the caller cannot tell it from
        // an incomplete unit.
        if (!mFrameBroken) {
            byte[] frameData = new byte[mOffset];

            System.arraycopy(mBuffer, 0, frameData, 0, mOffset);

            return new Frame(frameData, mFrameType);
        } else {
            return null;
        }
    }

    private void resetBuffer() {
        // Leaves mFrameBroken as it is; only an IDR start fragment or single IDR packet clears it.
        mOffset = 4;
        mFrameType = Frame.FRAME_TYPE_OTHERS;
    }
}
