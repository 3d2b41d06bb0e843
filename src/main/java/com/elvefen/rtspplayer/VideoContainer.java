/*
 * Base for the recording containers: getInstance picks the file format, and each subclass writes
 * the header, each video or audio sample with its key-frame flag, and the trailer.
 */
package com.elvefen.rtspplayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class VideoContainer {
    public static final String LOG_TAG = "RtspPlayer-VideoContainer";

    public static VideoContainer getInstance(int width, int height, byte[] SPS, byte[] PPS, int audioChannel, int recordingPreference)
    {
        // Preference 0 or any audio gives AVI; preference 1 with no audio gives MP4, which is
        // built without an audio channel.
        if (recordingPreference == 0 || audioChannel > 0)
            return new AVIContainer(width, height, SPS, PPS, audioChannel);
        else
            return new MP4Container(width, height, SPS, PPS);
    }

    public abstract void writeFileHeader(FileOutputStream outputStream) throws IOException;
    public abstract void writeSample(FileOutputStream outputStream, byte[] sample, boolean isVideoSample, boolean isKeySample) throws IOException;
    public abstract void writeFileTrailer(FileOutputStream outputStream, RandomAccessFile accessFile) throws IOException;

    public abstract void showLog();
}
