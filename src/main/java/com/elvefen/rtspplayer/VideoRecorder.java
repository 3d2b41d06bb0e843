package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class is used to record audio or video into SDcard.
 **/
class VideoRecorder {
	/** Log output tag */
	private static final String LOG_TAG = "RtspPlayer-VideoRecorder";
	
	/** The folder name for video file */
	private static final String SDCARD_FOLDER_NAME = "videos";
	
	/**
	 * The thread class that handles recording events. 
	 **/
	private HandlerThread mThread;
	
	/**
	 * The handler class that routes the incoming event to recorderThread.
	 **/
	private Handler mHandler;
	
	/** The object of VideoContainer */
	private VideoContainer mVideoContainer;
	
	/** The output stream used to write to file */
	private FileOutputStream mRecordingStream;
	
	/** The video name to be recorded */
	private String mVideoName;
	
	/** The video thumbnail file name */
	private String mThumbnailName;
	
	/** The flag indicates whether the first IDR has come */
	private boolean mGotFirstIDR = false;
	
	/** The message indicates to record a video frame */
	private static final int MESSAGE_RECORD_VIDEO = 0;
	
	/** The message indicates to record an audio sample */
	private static final int MESSAGE_RECORD_AUDIO = 1;
	
	/** The message indicates to stop the recording. */
	private static final int MESSAGE_STOP_RECORDING = 2;
	
	/**
	 * This method is used to create handler for VideoRecorder.
	 * 
	 * @param width
	 *            the video width
	 * @param height
	 *            the video height
	 * @param SPS
	 *            the video SPS parameter set
	 * @param PPS
	 *            the video PPS parameter set
	 * @param audioChannel
	 * 			  the audio channel
	 * @param uid
	 *            the device uid to be recorded
	 * @param gid
	 *            the id appended to the recorded file name
	 * @param recordingPreference
	 *            the recording preference
	 * */
	public VideoRecorder(int width, int height, byte[] SPS, byte[] PPS, int audioChannel, String uid, String gid, int recordingPreference) {
		/************** create new thread to handle events *****************/
		mThread = new HandlerThread("VideoRecorder");
		// The handler is bound to this thread's looper, so every write and the final close run in
		// the order they were queued, one at a time, off the caller's thread.
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {	
			@Override
			public void handleMessage(Message msg) {
                switch(msg.what) {
                case MESSAGE_RECORD_VIDEO:
                	_recordVideo((byte[])msg.obj, msg.arg1);
                	break;
                case MESSAGE_RECORD_AUDIO:
                	_recordAudio((byte[])msg.obj);
                	break;
                case MESSAGE_STOP_RECORDING:
                	_stop();
                	break;
                }
			}
		};
		
		/************** create the video container according to the config *****************/
		mVideoContainer = VideoContainer.getInstance(width, height, SPS, PPS, audioChannel, recordingPreference);
		if (prepareStorage(uid, gid)) {
			/* write the file header */
			try {
				mVideoContainer.writeFileHeader(this.mRecordingStream);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Can't write data to file!");
			}
		} else {
			// If no output file could be opened, the recorder thread is stopped and no file header
			// is written.
			mThread.quit();
		}
	}
	
	/**
	 * This method is used to receive the video data and push to
	 * video recorder. Before send video to thread, we need to clone the video
	 * data to an additional buffer.
	 * 
	 * @param videoBuffer the incoming video data to be recorded
	 * @param frameType the incoming video frame type to be recorded
	 */
	public void record(byte[] videoBuffer, int frameType) {
		// The copy goes to the recorder thread, so the caller can reuse its buffer as soon as this
		// returns.
		byte[] clonedVideoBuffer = videoBuffer.clone();
		/************** ignore delta frames before first IDR is received *****************/
		if (frameType == Frame.FRAME_TYPE_I || frameType == Frame.FRAME_TYPE_P) {
			if (frameType == Frame.FRAME_TYPE_I) {
				mGotFirstIDR = true;
			}
			if (mGotFirstIDR) {
				recordVideo(clonedVideoBuffer, frameType);
			}
		}
	}
	
	/**
	 * This method is used to receive the audio data and push to
	 * audio recorder. Before send audio to thread, we need to clone the audio
	 * data to an additional buffer.
	 * 
	 * @param audioBuffer the incoming audio data to be recorded
	 */
	public void record(byte[] audioBuffer) {
		// Audio is copied for the same reason as video, and dropped until the first IDR so that
		// audio does not start ahead of the first video frame.
		byte[] clonedAudioBuffer = audioBuffer.clone();
		/************** record the audio data if first IDR has come *****************/
		if (mGotFirstIDR) {
			recordAudio(clonedAudioBuffer);
		}
	}
	
	/**
	 * This method is used to stop the recorder thread.
	 */
	public void stop() {
		Message message = Message.obtain();
		message.what = MESSAGE_STOP_RECORDING;
		mHandler.sendMessage(message);
	}

	/**
	 * This method is used to send message to the recorder thread.
	 * 
	 * @param videoBuffer the incoming video data to be recorded
	 * @param frameType the incoming video frame type to be recorded
	 **/
	private void recordVideo(byte[] videoBuffer, int frameType) {
		Message message = Message.obtain();
		message.what = MESSAGE_RECORD_VIDEO;
		message.obj = videoBuffer;
		message.arg1 = frameType;
		mHandler.sendMessage(message);
	}

	/**
	 * This method is used to send message to the recorder thread.
	 * 
	 * @param audioBuffer the incoming audio data to be recorded
	 **/
	private void recordAudio(byte[] audioBuffer) {
		Message message = Message.obtain();
		message.what = MESSAGE_RECORD_AUDIO;
		message.obj = audioBuffer;
		mHandler.sendMessage(message);
	}
	
	/**
	 * This method is used to write the video data to storage.
	 * 
	 * @param videoBuffer the incoming video data to be recorded
	 * @param frameType the incoming video frame type to be recorded
	 **/
	private void _recordVideo(byte[] videoBuffer, int frameType) {
		try {
			// Only I frames are passed as key frames.
			mVideoContainer.writeSample(this.mRecordingStream, videoBuffer, true, frameType == Frame.FRAME_TYPE_I);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't write data to file!");
		}
	}

	/**
	 * This method is used to write the audio data to storage.
	 * 
	 * @param audioBuffer the incoming audio data to be recorded
	 **/
	private void _recordAudio(byte[] audioBuffer) {
		try {
			// Audio samples are always passed as key frames.
			mVideoContainer.writeSample(this.mRecordingStream, audioBuffer, false, true);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't write data to file!");
		}
	}
	
	/**
	 * This method is used to clean up the data and stop recorder thread.
	 **/
	private void _stop() {
		// Quitting the looper discards messages still queued, so samples sent after stop() are
		// never written.
		mThread.quit();
		/* close the output stream */
		try {
			// The recording stream is closed before the file is reopened, so the trailer is
			// written after all samples.
			this.mRecordingStream.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't close file!");
		}
		
		/* append information to the file */
		FileOutputStream sampleStream = null;
		RandomAccessFile raf;
		try {
			// The trailer step is given both an append stream and a read-write RandomAccessFile on
			// the same file.
			sampleStream = new FileOutputStream(this.mVideoName, true);
			raf = new RandomAccessFile(this.mVideoName, "rw");
			mVideoContainer.writeFileTrailer(sampleStream, raf);
			sampleStream.close();
			raf.close();
			mVideoContainer.showLog();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Can't find file!");
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't append data to file!");
		}
		
        /* create video thumbnail */
		try{
			// The thumbnail is taken from the finished file, so it is created only after the
			// trailer is written.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(this.mVideoName,
		            2);
			FileOutputStream out = new FileOutputStream(mThumbnailName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can't save video thumbnail!");
		}

	}
	
	/**
	 * This method is used to creates the file for recording. Checks whether the sdcard is mounted and available.
	 * If the sdcard is not mounted or available it returns false otherwise  true.
	 * 
	 * @param 	uid 	the device uid to be recorded
	 * @param 	gid 	the id appended to the recorded file name
	 * 
	 * @return  returns true if the sdcard is available otherwise  false
	 **/
	private boolean prepareStorage(String uid, String gid) {
		String SDcardState = Environment.getExternalStorageState();
		if (SDcardState.equals(Environment.MEDIA_MOUNTED)) {
			File SDcardDirectory = Environment.getExternalStorageDirectory();
			// The folder is <external storage>/<RtspPlayer.FOLDER_NAME>/videos/<uid>; mkdirs()
			// creates any missing parents.
			String folderName = SDcardDirectory.getAbsolutePath() + File.separator + RtspPlayer.FOLDER_NAME + 
					File.separator + SDCARD_FOLDER_NAME + File.separator + uid;
			File folder = new File(folderName);
			if (!folder.exists()) {
				folder.mkdirs();	
			}
			
			/* set the video name */
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// The base name is "video_<yyyyMMddHHmmss>_<gid>". Two recordings with the same gid
			// started in the same second get the same name, and the second truncates the first.
			String itemName = folderName + File.separator + "video_" + dateFormat.format(calendar.getTime()) + "_" + gid;
			if (this.mVideoContainer instanceof MP4Container) {
				this.mVideoName = itemName + ".mp4";
			} else {
				this.mVideoName = itemName + ".avi";
			}
			// The thumbnail uses the same base name as the video, with ".jpg".
			this.mThumbnailName = itemName + ".jpg";
			
			/* generate file output stream */
			try {
				// This also fails when the folder could not be created, and then the recorder
				// reports no storage.
				this.mRecordingStream = new FileOutputStream(this.mVideoName);
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "Can't find file!");
				return false;
			}
		} else {
			Log.e(LOG_TAG, "Can't find SDcard!");
			return false;
		}
		return true;
	}

}
