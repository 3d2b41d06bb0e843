/*
 * An Android screen that drives an RtspPlayer. onCreate builds the player on the layout's
 * SurfaceView, configures it and wires five buttons to play, stop, start and stop recording, and
 * screenshot, reading the stream address from the text field. The player reports back through the
 * RtspListener callbacks, which post their work through a Handler made in onCreate so the state
 * label and surface size change on the thread that made it. The label moves from "connecting" to
 * "playing" or "stopped".
 */
package com.elvefen.userinterface;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.rtspplayer.R;
import com.elvefen.rtspplayer.RtspPlayer;

public class MainActivity extends Activity implements RtspPlayer.RtspListener {
	
	/** Log output tag */
	private String LOG_TAG = "RtspPlayerActivity";
	
	private Button m_button_start_playing;
	
	private Button m_button_stop_playing;
	
	private Button m_button_start_recording;
	
	private Button m_button_stop_recording;
	
	private Button m_button_screenshot;
	
	private TextView m_textview_rtspplayer_state;
	
	private EditText m_edittext_set_uri;
	
	/**
	 * Created in onCreate on the main thread; both listener callbacks post through it instead of
	 * touching views on whatever thread calls them.
	 */
	private Handler mHandler;
	
	private SurfaceView mSurfaceView;
	
	private RtspPlayer mRtspPlayer;
	
	private RtspPlayer.Config mConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* keep screen on */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		/* set the layout */
		setContentView(R.layout.activity_main);
		
		/* create the handler used for UI updates */
		mHandler = new Handler();
		
		/* create rtsp player */
		mSurfaceView = findViewById(R.id.surface_view);
		mRtspPlayer = new RtspPlayer(this, mSurfaceView.getHolder());
        mRtspPlayer.setFolderName("RtspPlayer");
		
		mConfig = new RtspPlayer.Config();
		mConfig.jitter = 2000;
		// Configure is called right after construction, before any play request can reach the
		// player.
		mRtspPlayer.configure(mConfig);
		
		/* set the dummy size to full screen. change the parameter if know the video resolution */
		setSurfaceViewSize(640, 480);
		
		/* setup all the UI components */
		setUIComponents();
	}
	
	@Override
	protected void onDestroy() {
		// The player is released before the superclass tears the activity down.
		mRtspPlayer.destroy();
		super.onDestroy();
	}
	
    @Override
	protected void onPause() {
    	// Leaving the screen stops playback; the label only changes when stop reports success.
    	boolean status = mRtspPlayer.stop();
    	Log.d(LOG_TAG, "stop: " + status);
    	if (status) {
    		m_textview_rtspplayer_state.setText("stopped");
    	}
		super.onPause();
	}
	
	private void setUIComponents() {
		m_textview_rtspplayer_state = findViewById(R.id.rtspplayer_state);
		
		m_button_start_playing = findViewById(R.id.button_start_playing);
		m_button_start_playing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text field is assigned at the end of this method, but clicks only arrive
				// after onCreate returns, so it is set by then.
				boolean status = mRtspPlayer.play(m_edittext_set_uri.getText().toString());
				Log.d(LOG_TAG, "play: " + status);
				if (status) {
					// Only "connecting" is shown here; "playing" waits for onStartPlaying.
					m_textview_rtspplayer_state.setText("connecting");
				}
			}
		});
		
		m_button_stop_playing = findViewById(R.id.button_stop_playing);
		m_button_stop_playing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	boolean status = mRtspPlayer.stop();
		    	Log.d(LOG_TAG, "stop: " + status);
		    	if (status) {
		    		m_textview_rtspplayer_state.setText("stopped");
		    	}
			}
		});
		
		m_button_start_recording = findViewById(R.id.button_start_recording);
		m_button_start_recording.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// The recording results are only logged and leave the label unchanged.
		    	boolean status = mRtspPlayer.startRecording();
		    	Log.d(LOG_TAG, "start recording: " + status);
			}
		});
		
		m_button_stop_recording = findViewById(R.id.button_stop_recording);
		m_button_stop_recording.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	boolean status = mRtspPlayer.stopRecording();
		    	Log.d(LOG_TAG, "stop recording: " + status);
			}
		});
		
		m_button_screenshot = findViewById(R.id.button_screenshot);
		m_button_screenshot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	boolean status = mRtspPlayer.screenshot();
		    	Log.d(LOG_TAG, "screenshot: " + status);
			}
		});
		
		m_edittext_set_uri = findViewById(R.id.edittext_set_uri);

	}
	
	/**
	 * This method is used to set the SurfaceView size.
	 * 
	 * @param resolution_width
	 *            the video width
	 * @param resolution_height
	 *            the video height
	 */
	private void setSurfaceViewSize(int resolution_width, int resolution_height) {
		// Fits the surface inside the display minus 20 pixels of width, keeping the video aspect
		// ratio. Example: 640x480 gives 1.333; on a 1080x1920 display the window is 1060x1920
		// (0.552), so the width is kept and the height becomes 1060 / 1.333 = 795.
		float resolution_proportion = (float) resolution_width / resolution_height;
		Display display = getWindowManager().getDefaultDisplay();
		int window_width = display.getWidth() - 20;
		int window_height = display.getHeight();
		float window_proportion = (float) window_width / window_height;
		
		int surface_width = 0;
		int surface_height = 0;
		
		// A video wider in proportion than the window fills the width; otherwise it fills the
		// height. For example, a 1920x1080 display gives a 1900x1080 window (1.759), so a 640x480
		// video becomes 1440x1080.
		if (resolution_proportion > window_proportion) {
			surface_width = window_width;
			surface_height = (int)(window_width / resolution_proportion);
		} else {
			surface_width = (int)(window_height * resolution_proportion);
			surface_height = window_height;
		}
		
		LinearLayout.LayoutParams surfaceViewLayoutParams = new LinearLayout.LayoutParams(surface_width, surface_height);
		mSurfaceView.setLayoutParams(surfaceViewLayoutParams);
	}

	@Override
	public void onForceStop(final int error) {
		/* show the reason of the stop */
		mHandler.post(new Runnable() {
			String errorType = "cannot play video";
			@Override
			public void run() {
				// Other error codes keep the default "cannot play video" text.
				switch (error) {
					case RtspPlayer.ERROR_CONNECTION_FAILED:
						errorType = "connection failed"; break;
					case RtspPlayer.ERROR_DISCONNECTED:
						errorType = "disconnected"; break;
					case RtspPlayer.ERROR_VIDEO_CODEC_NOT_SUPPORT:
						errorType = "codec not support"; break;
				}
				// The label shows the stop together with its reason, for example
				// "stopped(disconnected)".
				m_textview_rtspplayer_state.setText("stopped(" + errorType + ")");	
			}
		});

	}

	@Override
	public void onStartPlaying(final int width, final int height) {
		// Replaces the 640x480 placeholder set in onCreate with the stream's real size once
		// playback starts.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				/* set the SurfaceView size */
				setSurfaceViewSize(width, height);
				
				/* update status */
				m_textview_rtspplayer_state.setText("playing");
			}
		});
	}
}
