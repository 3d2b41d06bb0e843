/*
 * Builds a MediaDescriptor from SDP text by splitting it into lines and passing each line to
 * parseLine in order. An m= line chooses the video or audio section that later a= lines fill in. A
 * static payload format sets its encoding at once, while a dynamic one waits in
 * mDynamicVideoFormat or mDynamicAudioFormat for a matching a=rtpmap line. The fields are not
 * reset between calls, so parsing twice on one instance writes into the same MediaDescriptor.
 */
package com.elvefen.rtspplayer;

import android.util.Log;

import java.util.ArrayList;

class SDPparser {
    private static final String LOG_TAG = "RtspPlayer-SDPparser";
    private static final int DESCRIPTOR_NONE = -1;
    private static final int DESCRIPTOR_VIDEO = 0;
    private static final int DESCRIPTOR_AUDIO = 1;

    /**
     * Stays DESCRIPTOR_NONE before the first m= line, so session-level a= lines are ignored.
     */
    int mCurrentDescriptor = DESCRIPTOR_NONE;
    MediaDescriptor mMediaDescriptor = new MediaDescriptor();
    int mDynamicVideoFormat = MediaDescriptor.MEDIA_FORMAT_NOT_SET;
    int mDynamicAudioFormat = MediaDescriptor.MEDIA_FORMAT_NOT_SET;

    public MediaDescriptor parse(String descriptor)
    {
        ArrayList<String> lineOfDescriptor = new ArrayList<String>();

        // Splitting on both \r and \n and dropping empty pieces gives the same lines for CRLF, LF
        // or CR endings.
        String[] subDescriptor = descriptor.split("\r");
        for (int i=0; i<subDescriptor.length; i++)
        {
            if (subDescriptor[i].length() > 0)
            {
                String[] subSubDescriptor = subDescriptor[i].split("\n");
                for (int j=0; j<subSubDescriptor.length; j++)
                {
                    if (subSubDescriptor[j].length() > 0)
                    {
                        lineOfDescriptor.add(subSubDescriptor[j]);
                    }
                }
            }
        }

        for (int i=0; i<lineOfDescriptor.size(); i++)
        {
            parseLine(lineOfDescriptor.get(i));
        }

        return mMediaDescriptor;
    }

    private void parseLine(String line)
    {
        if (line.startsWith("m="))
        {
            // "m=video 0 RTP/AVP 96" splits into four fields, so media[3] is the first payload
            // format; any further formats on the line are ignored.
            String[] media = line.split(" ");
            if (media.length >= 4)
            {
                // Any other media type clears the section, so its a= lines touch neither video nor
                // audio.
                if (media[0].equals("m=video"))
                    mCurrentDescriptor = DESCRIPTOR_VIDEO;
                else if (media[0].equals("m=audio"))
                    mCurrentDescriptor = DESCRIPTOR_AUDIO;
                else
                    mCurrentDescriptor = DESCRIPTOR_NONE;

                try {
                    // A non-numeric format is only logged; the section chosen above still applies
                    // to later a= lines.
                    int mediaFormat = Integer.parseInt(media[3]);
                    if (mCurrentDescriptor == DESCRIPTOR_VIDEO)
                    {
                        mMediaDescriptor.getVideo().mediaFormat = mediaFormat;
                        // Below MEDIA_FORMAT_DYNAMIC the number alone fixes the encoding;
                        // otherwise it is kept for the a=rtpmap lookup.
                        if (mediaFormat < MediaDescriptor.MEDIA_FORMAT_DYNAMIC)
                            mMediaDescriptor.getVideo().setEncodingParamsByFormat(mediaFormat);
                        else
                            mDynamicVideoFormat = mediaFormat;
                    }
                    else if (mCurrentDescriptor == DESCRIPTOR_AUDIO)
                    {
                        mMediaDescriptor.getAudio().mediaFormat = mediaFormat;
                        if (mediaFormat < MediaDescriptor.MEDIA_FORMAT_DYNAMIC)
                            mMediaDescriptor.getAudio().setEncodingParamsByFormat(mediaFormat);
                        else
                            mDynamicAudioFormat = mediaFormat;
                    }
                } catch (NumberFormatException e) {Log.e(LOG_TAG, "parse SDP failed : \"m=\"");}
            }
            else
                Log.e(LOG_TAG, "parse SDP failed : \"m=\"");
        }
        else if (line.startsWith("a=control:"))
        {
            if (line.length() > 10)
            {
                // "a=control:trackID=1" stores "trackID=1" exactly as written.
                String trackName = line.substring(10);
                if (mCurrentDescriptor == DESCRIPTOR_VIDEO)
                    mMediaDescriptor.getVideo().trackName = trackName;
                else if (mCurrentDescriptor == DESCRIPTOR_AUDIO)
                    mMediaDescriptor.getAudio().trackName = trackName;
            }
            else
                Log.e(LOG_TAG, "parse SDP failed : \"a=control:\"");
        }
        else if (line.startsWith("a=rtpmap:"))
        {
            try {
                // "a=rtpmap:96 H264/90000" gives type 96 and ["H264", "90000"]; with no space,
                // indexOf returns -1, substring throws and the catch logs it.
                int rtpPayloadType = Integer.parseInt(line.substring(9, line.indexOf(" ")));
                String[] mediaParameters = line.substring(line.indexOf(" ") + 1).split("/");

                if (mCurrentDescriptor == DESCRIPTOR_VIDEO)
                {
                    // rtpmap lines for payload numbers other than the remembered dynamic one are
                    // skipped.
                    if (rtpPayloadType == mDynamicVideoFormat)
                    {
                        if (mediaParameters.length >= 2)
                            mMediaDescriptor.getVideo().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]));
                    }
                }
                else if (mCurrentDescriptor == DESCRIPTOR_AUDIO)
                {
                    if (rtpPayloadType == mDynamicAudioFormat)
                    {
                        // "MPEG4-GENERIC/44100/2" passes name, rate and channel count; "PCMU/8000"
                        // uses the two-argument form.
                        if (mediaParameters.length >= 3)
                            mMediaDescriptor.getAudio().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]), Integer.parseInt(mediaParameters[2]));
                        else if (mediaParameters.length == 2)
                            mMediaDescriptor.getAudio().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]));
                    }
                }
            } catch (IndexOutOfBoundsException e) {Log.e(LOG_TAG, "parse SDP failed : \"a=rtpmap:\"");
            } catch (NumberFormatException e) {Log.e(LOG_TAG, "parse SDP failed : \"a=rtpmap:\"");}
        }
        else if (line.startsWith("a=framerate:"))
        {
            if (line.length() > 12)
            {
                try
                {
                    // The value is truncated, so "a=framerate:29.97" stores 29; a bare
                    // "a=framerate:" is skipped without a log.
                    int frameRate = (int)Float.parseFloat(line.substring(12));
                    if (mCurrentDescriptor == DESCRIPTOR_VIDEO)
                        mMediaDescriptor.getVideo().frameRate = frameRate;
                } catch (IndexOutOfBoundsException e) {Log.e(LOG_TAG, "parse SDP failed : \"a=framerate:\"");
                } catch (NumberFormatException e) {Log.e(LOG_TAG, "parse SDP failed : \"a=framerate:\"");}
            }
        }
    }
}
