/*
 * Runs as its own thread: it decodes one H.264 unit with a fresh ffmpeg codec, then saves the
 * image as a JPEG on external storage. Decoding must succeed before anything is written, because
 * save reads the pixel buffer that decodeIframe fills. In thumbnail mode the file is named after
 * the gid and failures are reported separately. In screenshot mode the file goes into a per-uid
 * folder with a timestamped name, and every outcome, success or failure, ends in onScreenshotDone,
 * so the caller always gets exactly one callback.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

import com.FFmpeg.ffmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class HardwareScreenshot extends Thread {

	private static final String LOG_TAG = "RtspPlayer-HardwareScreenshot";

	private ffmpeg codec;

	private byte[] mNalUnit;
	private byte[] mImagePixel;
	private int mWidth;
	private int mHeight;
	private boolean mForThumbnail;
	private ScreenshotListener mScreenshotListener;

	private String mGid;
	private String mUid;

	public HardwareScreenshot(byte[] NalUnit, int width, int height,
			boolean isThumbnail, ScreenshotListener screenshotListener,
			String gid, String uid) {
		setName("HardwareScreenshot");

		mNalUnit = NalUnit;
		mWidth = width;
		mHeight = height;
		mForThumbnail = isThumbnail;
		mScreenshotListener = screenshotListener;

		mGid = gid;
		mUid = uid;
	}

	@Override
	public void run() {
		// save depends on mImagePixel having been filled here, so this order cannot be swapped.
		if (decodeIframe()) {
			save();
		} else {
			if (mForThumbnail) {
				mScreenshotListener.onThumbnailFailed();
			} else {
				mScreenshotListener.onScreenshotDone();
			}
		}
	}

	/**
	 * decode nal unit to produce iFrame
	 * 
	 * @return true if the decoding is successfully, otherwise false.
	 */
	private boolean decodeIframe() {
		// Two bytes per pixel matches the RGB_565 bitmap built in save; for example, 640x480 needs
		// 614,400 bytes.
		mImagePixel = new byte[mWidth * mHeight * 2];
		try {
			codec = new ffmpeg();
			if (codec.Init(mWidth, mHeight) == -1) {
				return false;
			}
			// The same unit is passed twice; the decode results are ignored and only an exception
			// counts as failure.
			codec.DecoderNal(mNalUnit, mNalUnit.length, mImagePixel);
			codec.DecoderNal(mNalUnit, mNalUnit.length, mImagePixel);
			codec.Destroy();
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "fail to decode current frame for screenshot!");
			return false;
		}
	}

	/**
	 * save screenshot or thumbnail named after the given gid
	 */
	private void save() {
		String SDcardState = Environment.getExternalStorageState();
		// When storage is missing, thumbnail mode gets its own callback, while screenshot mode
		// still reports onScreenshotDone.
		if (SDcardState.equals(Environment.MEDIA_MOUNTED) == false) {
			Log.e(LOG_TAG, "Can't find SDcard!");
			if (mForThumbnail) {
				mScreenshotListener.onSDcardNotMounted();
			} else {
				mScreenshotListener.onScreenshotDone();
			}
		} else {
			try {
				Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight,
						Bitmap.Config.RGB_565);
				// copyPixelsFromBuffer needs at least width*height*2 bytes for an RGB_565 bitmap,
				// which is exactly the size allocated in decodeIframe.
				bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mImagePixel));

				File SDcardDirectory = Environment.getExternalStorageDirectory();
				String folderName;
				String fileName;

				if (mForThumbnail) {
					folderName = SDcardDirectory.getAbsolutePath()
							+ File.separator + RtspPlayer.FOLDER_NAME
							+ File.separator + FOLDER_NAME_THUMBNAIL;
					fileName = mGid + ".jpg";
				} else {
					folderName = SDcardDirectory.getAbsolutePath()
							+ File.separator + RtspPlayer.FOLDER_NAME
							+ File.separator + FOLDER_NAME_SCREENSHOT
							+ File.separator + mUid;

					Calendar calendar = Calendar.getInstance();
					// Names come out as pic_ followed by a 14-digit second-resolution stamp, then
					// _gid.jpg, for example pic_<yyyyMMddHHmmss>_<gid>.jpg.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					fileName = "pic_"
							+ dateFormat.format(calendar.getTime()) + "_" + mGid
							+ ".jpg";
				}

				File folder = new File(folderName);
				// The result of mkdirs is not checked; if the folder still cannot be created, the
				// FileOutputStream below throws and the catch reports the failure.
				if (folder.exists() == false) {
					folder.mkdirs();
				}

				File file = new File(folder, fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(file);

				if (mForThumbnail) {
					bitmap = getThumbnails(bitmap);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				}

				bitmap.recycle();
				fileOutputStream.flush();
				fileOutputStream.close();

				if (mForThumbnail) {
					mScreenshotListener.onThumbnailSuccess();
				} else {
					mScreenshotListener.onScreenshotDone();
				}
			} catch (Exception e) {
				// Any failure from bitmap creation through writing and closing the file lands
				// here, with the same per-mode callbacks as a failed decode.
				Log.e(LOG_TAG, "Can't store screenshot!");
				if (mForThumbnail) {
					mScreenshotListener.onThumbnailFailed();
				} else {
					mScreenshotListener.onScreenshotDone();
				}
			}
		}
	}

	/**
	 * get thumbnails with may be 1/4 or 1/2 of original image.
	 * 
	 * @param bitmap
	 * @return
	 */
	private Bitmap getThumbnails(Bitmap bitmap) {
		int width;
		int height;

		// For example, 1920x1080 becomes 480x270, 800x600 becomes 400x300, and 320x240 stays
		// 320x240. Each size keeps the source aspect ratio, so extractThumbnail only has to scale.
		if (mWidth >= 1280) {
			width = mWidth / 4;
			height = mHeight / 4;
		} else if (mWidth >= 640) {
			width = mWidth / 2;
			height = mHeight / 2;
		} else {
			width = mWidth;
			height = mHeight;
		}

		return ThumbnailUtils.extractThumbnail(bitmap, width, height);
	}

	/*
	 * folder names for storing screenshots and thumbnails
	 */
	private static final String FOLDER_NAME_SCREENSHOT = "images";
	private static final String FOLDER_NAME_THUMBNAIL = "thumbnails";
}
