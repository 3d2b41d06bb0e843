/*
 * Saves one decoded RGB_565 frame as a JPEG on external storage from its own thread, then tells
 * the ScreenshotListener how it went. A thumbnail is scaled down and written as
 * thumbnails/<gid>.jpg under RtspPlayer.FOLDER_NAME, replacing any earlier one for that gid. A
 * screenshot is written full size as images/<uid>/pic_<timestamp>_<gid>.jpg. Thumbnails report
 * success, failure and missing storage separately, while screenshots call onScreenshotDone in each
 * of those cases.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class SoftwareScreenshot extends Thread {

    private static final String LOG_TAG = "RtspPlayer-SoftwareScreenshot";
    private static final String FOLDER_NAME_SCREENSHOT = "images";
    private static final String FOLDER_NAME_THUMBNAIL = "thumbnails";

    /**
     * Held by reference, so the saved frame is whatever the buffer holds when run executes.
     */
    private ByteBuffer mDecodedData;
    private int mWidth;
    private int mHeight;
    private boolean mForThumbnail;
    private ScreenshotListener mScreenshotListener;
    private String mGid;
    private String mUid;


    public SoftwareScreenshot(ByteBuffer decodedData, int width, int height, boolean isThumbnail, ScreenshotListener listener, String gid, String uid)
    {
        setName("SoftwareScreenshot");
        mDecodedData = decodedData;
        mWidth = width;
        mHeight = height;
        mForThumbnail = isThumbnail;
        mScreenshotListener = listener;
        mGid = gid;
        mUid = uid;
    }

    public void run()
    {
        this.save();
    }

    private void save()
    {
        String SDcardState = Environment.getExternalStorageState();
        if (SDcardState.equals(Environment.MEDIA_MOUNTED))
        {
            // copyPixelsFromBuffer reads from the current position and needs at least
            // width*height*2 bytes for RGB_565; a short buffer throws and is reported as a failure
            // below.
            mDecodedData.rewind();

            try
            {
                Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                bitmap.copyPixelsFromBuffer(mDecodedData);

                // Folder
                File SDcardDirectory = Environment.getExternalStorageDirectory();
                String folderName;
                // Filename
                String fileName;
                if (mForThumbnail)
                {
                    folderName = SDcardDirectory.getAbsolutePath() + File.separator + RtspPlayer.FOLDER_NAME + File.separator + FOLDER_NAME_THUMBNAIL;
                    fileName = mGid + ".jpg";
                }
                else
                {
                    folderName = SDcardDirectory.getAbsolutePath() + File.separator + RtspPlayer.FOLDER_NAME + File.separator + FOLDER_NAME_SCREENSHOT + File.separator + mUid;
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Names go to the second, so two screenshots for one gid in the same second
                    // share a name, and the later one replaces the earlier.
                    fileName = "pic_" + dateFormat.format(calendar.getTime()) + "_" + mGid + ".jpg";
                }
                File folder = new File(folderName);
                // If mkdirs fails, the FileOutputStream below throws and the catch reports it.
                if (!folder.exists())
                    folder.mkdirs();
                File file = new File(folder, fileName);

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                if (mForThumbnail)
                {
                    // Only thumbnails are scaled; screenshots are written at the decoded size.
                    bitmap = getThumbnails(bitmap);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                }
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                bitmap.recycle();
                fileOutputStream.flush();
                fileOutputStream.close();

                if (mForThumbnail)
                    mScreenshotListener.onThumbnailSuccess();
                else
                    mScreenshotListener.onScreenshotDone();
            }
            catch (Exception e)
            {
                // Bitmap, folder, file and JPEG errors all end here.
                Log.e(LOG_TAG, "Can't store screenshot!");
                if (mForThumbnail)
                    mScreenshotListener.onThumbnailFailed();
                else
                    mScreenshotListener.onScreenshotDone();
            }
        }
        else
        {
            Log.e(LOG_TAG, "Can't find SDcard!");
            if (mForThumbnail)
                mScreenshotListener.onSDcardNotMounted();
            else
                mScreenshotListener.onScreenshotDone();
        }
    }

    /**
     * 1920x1080 gives 480x270, 800x600 gives 400x300, and frames under 640 wide keep their size;
     * both axes share one divisor, so extractThumbnail's center crop has little or nothing to
     * remove.
     */
    private Bitmap getThumbnails(Bitmap bitmap)
    {
        int thumbWidth;
        int thumbHeight;
        if (mWidth >= 1280)
        {
            thumbWidth = mWidth / 4;
            thumbHeight = mHeight / 4;
        }
        else if (mWidth >= 640)
        {
            thumbWidth = mWidth / 2;
            thumbHeight = mHeight / 2;
        }
        else
        {
            thumbWidth = mWidth;
            thumbHeight = mHeight;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight);
    }
}
