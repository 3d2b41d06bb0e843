/*
 * Holds the stream description for one video track and one audio track, each starting with every
 * field at a not-set value. The constructor creates both nested descriptors once, and the getters
 * hand them out by reference, so any writes through getVideo or getAudio are seen by every holder.
 * PacketBuffer, for example, reads their interleaved channels and media format to find packet
 * headers. Callers set encoding parameters from a payload format number or directly, then ask
 * matchSupportedMediaFormat whether the track is playable.
 */
package com.elvefen.rtspplayer;

class MediaDescriptor {
    public static final int MEDIA_TYPE_VIDEO = 0;
    public static final int MEDIA_TYPE_AUDIO = 1;

    /**
     * Not-set marker for the int fields; -1 never equals a channel byte in 0 to 3 or a payload
     * type masked to seven bits.
     */
    public static final int MEDIA_FORMAT_NOT_SET = -1;
    public static final int MEDIA_FORMAT_DYNAMIC = 96;

    public static final String TRACK_NAME_NOT_SET = "";

    public static final String ENCODING_NAME_NOT_SET = MediaEncodingNames.ENCODING_NAME_NOT_SET;

    public static final int SAMPLE_RATE_NOT_SET = -1;
    public static final int SAMPLE_RATE_VIDEO_DEFAULT = 90000;
    public static final int SAMPLE_RATE_AUDIO_DEFAULT = 8000;

    public static final int FRAME_RATE_NOT_SET = -1;

    public static final int AUDIO_CHANNEL_NOT_SET = -1;
    public static final int AUDIO_CHANNEL_MONO = 1;
    public static final int AUDIO_CHANNEL_STEREO = 2;

    public static final int INTERLEAVED_CHANNEL_NOT_SET = -1;

    private VideoDescriptor mVideoDescriptor;
    private AudioDescriptor mAudioDescriptor;

    public MediaDescriptor() {
        mVideoDescriptor = new VideoDescriptor();
        mAudioDescriptor = new AudioDescriptor();
    }



    public VideoDescriptor getVideo() {
        return mVideoDescriptor;
    }

    public AudioDescriptor getAudio() {
        return mAudioDescriptor;
    }




    class VideoDescriptor {
        int mediaFormat = MEDIA_FORMAT_NOT_SET;

        String trackName = TRACK_NAME_NOT_SET;

        String encodingName = ENCODING_NAME_NOT_SET;
        int sampleRate = SAMPLE_RATE_NOT_SET;
        int frameRate = FRAME_RATE_NOT_SET;

        int interleavedChannel1 = INTERLEAVED_CHANNEL_NOT_SET;
        int interleavedChannel2 = INTERLEAVED_CHANNEL_NOT_SET;

        /**
         * Looks up the name for the number and applies the 90000 video default rate, leaving the
         * mediaFormat field itself unchanged; format 96 gives "dynamic", which fails
         * matchSupportedMediaFormat until setEncodingParams stores "H264".
         */
        public void setEncodingParamsByFormat(int mediaFormat) {
            String encodingName = MediaEncodingNames.getEncondingNameByMediaFormat(mediaFormat);

            setEncodingParams(encodingName, SAMPLE_RATE_VIDEO_DEFAULT);
        }

        public void setEncodingParams(String encodingName, int sampleRate) {
            this.encodingName = encodingName;
            this.sampleRate = sampleRate;
        }

        /**
         * Only the exact, case-sensitive name "H264" counts as supported.
         */
        public boolean matchSupportedMediaFormat() {
            if (encodingName.equals(MediaEncodingNames.ENCODING_NAME_H264))
                return true;
            else
                return false;
        }
    }

    class AudioDescriptor {
        int mediaFormat = MEDIA_FORMAT_NOT_SET;

        String trackName = TRACK_NAME_NOT_SET;

        String encodingName = ENCODING_NAME_NOT_SET;
        int sampleRate = SAMPLE_RATE_NOT_SET;
        int audioChannel = AUDIO_CHANNEL_NOT_SET;

        int interleavedChannel1 = INTERLEAVED_CHANNEL_NOT_SET;
        int interleavedChannel2 = INTERLEAVED_CHANNEL_NOT_SET;

        /**
         * Same lookup with the 8000 audio default and, through the two-argument overload, a mono
         * channel count; format 0 yields PCMU at 8000 mono, which passes
         * matchSupportedMediaFormat.
         */
        public void setEncodingParamsByFormat(int mediaFormat) {
            String encodingName = MediaEncodingNames.getEncondingNameByMediaFormat(mediaFormat);

            setEncodingParams(encodingName, SAMPLE_RATE_AUDIO_DEFAULT);
        }

        public void setEncodingParams(String encodingName, int sampleRate) {
            setEncodingParams(encodingName, sampleRate, AUDIO_CHANNEL_MONO);
        }

        public void setEncodingParams(String encodingName, int sampleRate, int audioChannel) {
            this.encodingName = encodingName;
            this.sampleRate = sampleRate;
            this.audioChannel = audioChannel;
        }

        public boolean matchSupportedMediaFormat() {
            // A channel count outside 1 or 2, including the not-set -1, is rejected before the
            // name is checked.
            if (audioChannel != AUDIO_CHANNEL_MONO
                    && audioChannel != AUDIO_CHANNEL_STEREO)
                return false;

            if (encodingName.equals(MediaEncodingNames.ENCODING_NAME_PCMU))
                return true;
            else
                return false;
        }
    }
}
