/*
 * Plays an RTSP stream's H.264 video and optional audio on its own thread. run() reads RTP packets
 * from either a UDP socket or an interleaved TCP transport, rebuilds frames with NalBuffer and
 * feeds them to a hardware or software decoder chosen by SDK level, while audio payloads go to
 * AudioPlayer. On TCP with a nonzero jitter setting, run() only files packets into two
 * JitterBuffers, and two inner threads drain them at paced intervals and do the decoding and audio
 * playback instead. Screenshot, thumbnail and recording requests are flags set from other threads
 * and acted on as frames pass through dispatchFrame, putDataToDecoder and getDataAndDisplay.
 * configure() must be called before start(), because run() reads mConfig; stopThread() ends every
 * loop, and free() releases the decoder, audio, recorder and timer, reporting an unexpected stop
 * when no stop was requested.
 */
package com.elvefen.rtspplayer;

import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;

import br.com.voicetechnology.rtspclient.concepts.Transport;
import br.com.voicetechnology.rtspclient.transport.PlainTCP;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main video player class. It has main thread for receiving data, and two
 * sub-threads for jitter buffer (1 for video, another one for audio). This
 * class dispatch data for audio/video decoding, display, and receiving timeout
 * event handling. It treatment main data flow (from socket to display) in RTSP
 * player.
 */
class LanVideoPlay extends Thread implements ScreenshotListener, DecoderListener {

    private static final String LOG_TAG = "RtspPlayer-VideoPlayer";

    private static final int CODEC_TYPE = 96;
	/**
	 * Four-byte H.264 Annex B start code, put in front of SPS, PPS and screenshot data, and
	 * stripped from incoming SPS and PPS frames by removeStartCodeFromFrame.
	 */
	private static final byte[] NAL_START_CODE = new byte[] { 0, 0, 0, 1 };

	private static final int SOCKET_RECEIVE_TIMEOUT = 0;

	// size of a single TCP read
	private static final int RTP_RECEIVE_SIZE = 2400;
	// the holding buffer size for rtp packet should be big enough for
	// establishing RTP packet out of TCP chunk.
	private static final int RTP_BUFFER_SIZE = 4800;
	// the maximum buffer needed for combining frame
	private static final int NAL_UNIT_BUFFER_SIZE = 200 * 1024;

	/**
	 * Only one of udp_socket and tcp_transport is set, by the matching constructor; data_protocol
	 * records which one, and run() branches on it.
	 */
	private DatagramSocket udp_socket;

	private PlainTCP tcp_transport;

    private String data_protocol;

	/**
	 * SPS and PPS are held without start code. They seed the decoder in run(), are replaced by
	 * updateSPS and updatePPS when the stream sends new ones, are put in front of IDR frames for
	 * screenshots and are handed to the recorder.
	 */
	private byte[] mSPS;
	private byte[] mPPS;
	/**
	 * Picture size parsed from the current SPS; the surface size fields are separate and are only
	 * passed to the software decoder.
	 */
	private int mWidth;
	private int mHeight;
    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private MediaDescriptor.VideoDescriptor mVideoDescriptor;
    private MediaDescriptor.AudioDescriptor mAudioDescriptor;

	// hardware decoder is used on android SDK level 16 and above. For lower
	// SDK versions, the software decoder is used
    private H264SoftwareDecoder h264SoftwareDecoder;
    private H264HardwareDecoder h264HardwareDecoder;

	private AudioPlayer mAudioPlayer;
    private VideoRecorder mVideoRecorder;

    private VideoPlayListener mVideoPlayListener;

	/**
	 * Request flags set by takeScreenshot, getThumbnail, startRecording, stopRecording and
	 * stopThread, and read on the receiving and jitter threads; mStartPlaying makes onStartPlaying
	 * fire at most once.
	 */
	private boolean mTakingScreenshot = false;
    private boolean mGettingThumbnail = false;
	private boolean mIsRecording = false;
	private boolean mStartPlaying = false;
	private boolean mHardwareDecoderEnabled = true;
	private boolean mStopThread = false;

	private Timer mThumbnailTimer;

	/**
	 * Running totals for showLossRate. A value of -1 in mPreviousSeq means no packet has been seen
	 * yet, so checkLostPacket counts no gap before the first packet.
	 */
	private long mReceivedPacket = 0;
	private long mLostPacket = 0;
	private int mPreviousSeq = -1;

    /**
     * Counters for the span since the last getRecentVideoInfo call, which reads and zeroes them;
     * they are touched from the jitter thread and the caller's thread too.
     */
    private volatile int mRecentFrameCount = 0;
    private volatile long mRecentDataCount = 0;
    private volatile int mRecentLostPacketCount = 0;

    /**
     * Passed to the hardware decoder on each getData call.
     */
    MediaState mMediaState = new MediaState();

	private String mGid;
	private String mUid;

    private RtspPlayer.Config mConfig;

    /**
     * Created in run() only on TCP with a nonzero jitter setting; otherwise they stay null, and
     * stopThread skips them.
     */
    private JitterBuffer mVideoJitterBuffer;
    private JitterBuffer mAudioJitterBuffer;

    /**
     * UDP constructor: run() will take RTP packets from this socket, with no jitter buffer and no
     * audio dispatch.
     */
    public LanVideoPlay(VideoPlayListener listener, DatagramSocket socket, String SPS, String PPS,
            MediaDescriptor mediaDescriptor,
            SurfaceHolder surfaceHolder, int surfaceWidth, int surfaceHeight, String gid, String uid) {
        super("VideoPlayer");
        initParameter(listener, SPS, PPS, mediaDescriptor, surfaceHolder, surfaceWidth, surfaceHeight, gid, uid);
        udp_socket = socket;
        data_protocol = "UDP";
    }

	/**
	 * TCP constructor for RTSP interleaved data. The transport must be a PlainTCP, or the cast
	 * throws ClassCastException.
	 */
	public LanVideoPlay(VideoPlayListener listener, Transport t, String SPS, String PPS, MediaDescriptor mediaDescriptor,
			SurfaceHolder surfaceHolder, int surfaceWidth, int surfaceHeight, String gid, String uid) {
		super("VideoPlayer");
        initParameter(listener, SPS, PPS, mediaDescriptor, surfaceHolder, surfaceWidth, surfaceHeight, gid, uid);
        tcp_transport = (PlainTCP) t;
        tcp_transport.setSocketTimeout(SOCKET_RECEIVE_TIMEOUT);
        data_protocol = "TCP";
    }

    /**
     * Decodes the Base64 SPS and PPS, stores the descriptors and the surface, and picks the
     * decoder by SDK level; a null mediaDescriptor or bad Base64 ends up in the catch below.
     */
    private void initParameter(VideoPlayListener listener, String str_SPS, String str_PPS, MediaDescriptor mediaDescriptor,
            SurfaceHolder surfaceHolder, int surfaceWidth, int surfaceHeight, String gid, String uid) {
        mVideoPlayListener = listener;
        mGid = gid;
        mUid = uid;

        // If decoding or descriptor lookup throws, the failure is logged and later fields keep
        // their defaults; run() then reports that the video cannot be played.
        try {
            mSPS = Base64.decode(str_SPS, Base64.DEFAULT);
            mPPS = Base64.decode(str_PPS, Base64.DEFAULT);
            mAudioDescriptor = mediaDescriptor.getAudio();
            mVideoDescriptor = mediaDescriptor.getVideo();
            mSurfaceHolder = surfaceHolder;
            mSurfaceWidth = surfaceWidth;
            mSurfaceHeight = surfaceHeight;
            detectSDKVersion();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Initialize player failed!");
        }
    }

    /**
     * Must be called before start(): run() reads audio_on and jitter from it with no null check,
     * and startRecording reads recording_preference.
     */
    public void configure(RtspPlayer.Config config) {
        mConfig = config;
    }

	/**
	 * Callable from another thread. It sets the flag that every loop checks, empties both jitter
	 * buffers and interrupts this thread; the jitter threads see the flag on their next pass,
	 * within about 100 ms when idle. Because the flag is set, free() will not report
	 * onStoppedUnexpectedly afterwards.
	 */
	public void stopThread() {
		mStopThread = true;
        if (mVideoJitterBuffer != null) {
            mVideoJitterBuffer.reset();
        }
        if (mAudioJitterBuffer != null) {
            mAudioJitterBuffer.reset();
        }
		this.interrupt();
	}

	@Override
	public void run() {
		// mVideoDescriptor is set last in initParameter, so it is null when any step there failed.
		if (mVideoDescriptor == null) {
			mVideoPlayListener.onInitializeCodecFailed();
			return;
		}
		// Width and height come from the SPS, so the decoder gets the picture size before any
		// frame arrives.
		int[] width_and_height = new SPSparser().getWidthAndHeight(mSPS);
		mWidth = width_and_height[0];
		mHeight = width_and_height[1];

		Log.d(LOG_TAG, "get resolution from sps, width = " + mWidth + ", height = " + mHeight);

		// Both decoder paths are handed SPS and PPS with the 4-byte start code in front; a 10-byte
		// SPS becomes a 14-byte array.
		byte[] SPSwithStartCode = new byte[mSPS.length + 4];
		byte[] PPSwithStartCode = new byte[mPPS.length + 4];

		System.arraycopy(NAL_START_CODE, 0, SPSwithStartCode, 0, 4);
		System.arraycopy(mSPS, 0, SPSwithStartCode, 4, mSPS.length);
		System.arraycopy(NAL_START_CODE, 0, PPSwithStartCode, 0, 4);
		System.arraycopy(mPPS, 0, PPSwithStartCode, 4, mPPS.length);

		// If either decoder fails to initialize, onInitializeCodecFailed is reported and run()
		// returns before reading from any socket, so free() is not called.
		if (mHardwareDecoderEnabled) { // use hardware decoder
			h264HardwareDecoder = new H264HardwareDecoder(this, mSurfaceHolder, mVideoDescriptor.frameRate);
			h264HardwareDecoder.setConfigurations(SPSwithStartCode, PPSwithStartCode, mWidth, mHeight);
			boolean initializeSuccess = h264HardwareDecoder.initialize();
			if (initializeSuccess == false) {
					mVideoPlayListener.onInitializeCodecFailed();
					return;
			}
		} else { // use software decoder
            h264SoftwareDecoder = new H264SoftwareDecoder(this, mWidth, mHeight, mSurfaceHolder,
                    mSurfaceWidth, mSurfaceHeight, mVideoDescriptor.frameRate);
			boolean initializeSuccess = h264SoftwareDecoder.initialize(SPSwithStartCode, PPSwithStartCode);
			if (initializeSuccess == false) {
					mVideoPlayListener.onInitializeCodecFailed();
					return;
            }
        }

        // Audio plays only when the descriptor's format is supported and the config turns audio
        // on. A failed configure leaves mAudioPlayer null, and each audio path checks for null and
        // drops the payload.
        if (mAudioDescriptor.matchSupportedMediaFormat() && mConfig.audio_on) {
            mAudioPlayer = new AudioPlayer();
            if (mAudioPlayer.configure(mAudioDescriptor) == false) {
                // if failed to configure audio player, disable audio play
                mAudioPlayer = null;
            }
        }

        // UDP path: each received RtpPacket goes straight to the loss check and NAL merging. The
        // loop ends on an IOException, a -1 length or a stop request, and then free() runs.
        if (this.data_protocol.equals("UDP")) {
            byte[] rtp_data = new byte[RTP_BUFFER_SIZE];

            RtpSocket rtp_socket = new RtpSocket(udp_socket);
            NalBuffer nal_buffer = new NalBuffer(NAL_UNIT_BUFFER_SIZE);
            while (mStopThread == false) {
                RtpPacket udp_packet;
                try {
                    udp_packet = rtp_socket.receive(RTP_BUFFER_SIZE);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "receive packet timeout");
                    break;
                }
                if (udp_packet.getRTPLength() == -1) {
                    Log.e(LOG_TAG, "receive packet error");
                    break;
                }
                // update lost packet number if any
                if (checkLostPacket(udp_packet.getSequenceNumber()) > 0) {
                    nal_buffer.setFrameBroken();
                }
                Frame video;
                if ((video = nal_buffer.merge(udp_packet)) != null) {
                    dispatchFrame(video);
                }
            }
            free();
            return;
        }

        // TCP path: reads of up to 2400 bytes need not line up with RTP packets, so PacketBuffer
        // collects them and hands out whole packets in the loop below.
        int receive_length = 0;
		byte[] receive_packet = new byte[RTP_RECEIVE_SIZE];
        PacketBuffer input_buffer = new PacketBuffer(RTP_BUFFER_SIZE, mVideoDescriptor, mAudioDescriptor);
		NalBuffer nal_buffer = new NalBuffer(NAL_UNIT_BUFFER_SIZE);

        // Jitter mode: each JitterBuffer gets its media's sample rate to work out read intervals,
        // and each inner thread starts only when its media format is set.
        if (mConfig.jitter != 0) {
            mVideoJitterBuffer = new JitterBuffer(mConfig.jitter, mVideoDescriptor.sampleRate);
            mAudioJitterBuffer = new JitterBuffer(mConfig.jitter, mAudioDescriptor.sampleRate);

            // Paces video out of the jitter buffer: it waits the interval the buffer reports, then
            // merges packets into frames. It polls every 100 ms while the buffer is not ready or
            // empty. Like the audio one, it ends on a stop or once the receive loop has ended.
            Thread j_video_thread = new Thread() {
                @Override
                public void run() {
                    NalBuffer nal_buffer = new NalBuffer(NAL_UNIT_BUFFER_SIZE);
                    while (mStopThread == false && LanVideoPlay.this.isAlive()) {
                        try {
                            if (mVideoJitterBuffer.ready()) {
                                int interval;
                                // The interval is split as microseconds: 33366 gives sleep(33,
                                // 366000), which is 33 ms plus 366000 ns. A zero interval skips
                                // the sleep.
                                if ((interval = mVideoJitterBuffer.GetNextInterval()) != 0) {
                                    int ms = interval / 1000;
                                    int ns = (interval % 1000) * 1000;
                                    sleep(ms, ns);
                                }

                                RtpPacket v_packet;
                                if ((v_packet = mVideoJitterBuffer.read()) == null) {
                                    sleep(100);
                                    continue;
                                }
                                // Bytes are counted here and not in run(), because in jitter mode
                                // the receive loop only stores video packets.
                                mRecentDataCount += v_packet.getPayloadLength();
                                Frame v_frame;
                                // The sequence check runs on read-out from the jitter buffer, so
                                // it sees packets in the order they are merged.
                                if (checkLostPacket(v_packet.getSequenceNumber()) > 0) {
                                    nal_buffer.setFrameBroken();
                                }
                                if ((v_frame = nal_buffer.merge(v_packet)) != null) {
                                    dispatchFrame(v_frame);
                                }
                            } else {
                                sleep(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    free();
                }
            };

            if (mVideoDescriptor.mediaFormat != MediaDescriptor.MEDIA_FORMAT_NOT_SET) {
                j_video_thread.start();
            }

            // Audio counterpart: it sleeps the reported interval even when that is 0, then hands
            // payloads to the player. It does not call free().
            Thread j_audio_thread = new Thread() {
                @Override
                public void run() {
                    while (mStopThread == false && LanVideoPlay.this.isAlive()) {
                        try {
                            if (mAudioJitterBuffer.ready()) {
                                int interval;
                                interval = mAudioJitterBuffer.GetNextInterval();
                                int ms = interval / 1000;
                                int ns = (interval % 1000) * 1000;
                                sleep(ms, ns);

                                RtpPacket a_packet;
                                if ((a_packet = mAudioJitterBuffer.read()) == null) {
                                    sleep(100);
                                    continue;
                                }
                                if (mAudioPlayer != null) {
                                    dispatchAudio(a_packet.getPayload());
                                }
                            } else {
                                sleep(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            if (mAudioDescriptor.mediaFormat != MediaDescriptor.MEDIA_FORMAT_NOT_SET) {
                j_audio_thread.start();
            }

        }

		// An IOException also disconnects the transport before the loop ends; a -1 length ends it
		// without disconnecting.
		while (mStopThread == false) {
			try {
				receive_length = tcp_transport.receive(receive_packet);
			} catch (IOException e) {
                tcp_transport.disconnect();
				e.printStackTrace();
				Log.e(LOG_TAG, "receive packet timeout");
				break;
			}

			if (receive_length == -1) {
				Log.e(LOG_TAG, "receive packet error");
				break;
			}

			input_buffer.add(receive_packet, receive_length);

            RtpPacket rtp_packet;
            // Drains every complete packet and routes it by interleaved channel: channel1 of each
            // descriptor carries media and channel2 is skipped. In jitter mode video goes to its
            // jitter buffer, and audio goes to its own only when its format is set; otherwise
            // audio is played at once.
            while ((rtp_packet = input_buffer.extractRtpPacket()) != null) {
                if (rtp_packet.getChannel() == mVideoDescriptor.interleavedChannel1) {
                    if (mConfig.jitter != 0) {
                        if (mVideoJitterBuffer != null) {
                            mVideoJitterBuffer.write(rtp_packet);
                        }
                        continue;
                    }
                    mRecentDataCount += rtp_packet.getPayloadLength();
                    Frame video;
                    if (checkLostPacket(rtp_packet.getSequenceNumber()) > 0) {
                        nal_buffer.setFrameBroken();
                    }
                    if ((video = nal_buffer.merge(rtp_packet)) != null) {
                        dispatchFrame(video);
                    }
                    continue;
                }
                if (rtp_packet.getChannel() == mVideoDescriptor.interleavedChannel2) {
                    // TODO handle RTCP
                    continue;
                }
                if (rtp_packet.getChannel() == mAudioDescriptor.interleavedChannel1) {
                    if (mConfig.jitter != 0 && mAudioDescriptor.mediaFormat != MediaDescriptor.MEDIA_FORMAT_NOT_SET) {
                        // place audio received packet in jitter buffer
                        if (mAudioJitterBuffer != null) {
                            mAudioJitterBuffer.write(rtp_packet);
                        }
                        continue;
                    }
                    if (mAudioPlayer != null) {
                        dispatchAudio(rtp_packet.getPayload());
                    }
                    continue;
                }
                if (rtp_packet.getChannel() == mAudioDescriptor.interleavedChannel2) {
                    // TODO add RTCP support on audio packets
                    continue;
                }
                // channel matches neither video nor audio
                Log.e(LOG_TAG, "not defined channel : " + rtp_packet.getChannel());
            }
            input_buffer.rewind();
		}
        // With jitter buffering on, the video jitter thread calls free() when it exits, once this
        // thread has ended, so the decoder is not stopped here while that thread may still be
        // feeding it.
        if (mConfig.jitter == 0) {
            free();
        }
	}

	/**
	 * Routes a finished frame. IDR and P frames are counted, decoded, displayed and then recorded
	 * while recording is on. SPS and PPS reach the decoder only when they differ from the stored
	 * ones, so repeated parameter sets do not reconfigure it.
	 */
	private void dispatchFrame(Frame frame) {
		switch (frame.type) {
		case Frame.FRAME_TYPE_I: // IDR
            mRecentFrameCount++;
			putDataToDecoder(frame);
			getDataAndDisplay();
			if (mIsRecording) {
				mVideoRecorder.record(frame.data, frame.type);
			}
			break;
        case Frame.FRAME_TYPE_P: // P or SP
            mRecentFrameCount++;
			putDataToDecoder(frame);
			getDataAndDisplay();
			if (mIsRecording) {
				mVideoRecorder.record(frame.data, frame.type);
			}
			break;
		case Frame.FRAME_TYPE_SPS:
			if (updateSPS(frame)) {
				putDataToDecoder(frame);
			}
			break;
		case Frame.FRAME_TYPE_PPS:
			if (updatePPS(frame)) {
				putDataToDecoder(frame);
			}
			break;
		default:
			// should not be here
			break;
		}
	}

	/**
	 * Plays one audio payload and also records it while recording is on; callers check
	 * mAudioPlayer for null first.
	 */
	private void dispatchAudio(byte[] sample) {
		mAudioPlayer.put(sample);
		if (mIsRecording) {
			mVideoRecorder.record(sample);
		}
	}

	/**
	 * Strips the start code and compares the result with the stored SPS. On a change it stores a
	 * copy, re-parses width and height, logs the bytes as unsigned decimals (0x67 is logged as
	 * 103) and returns true. An equal SPS returns false and changes nothing.
	 */
	private boolean updateSPS(Frame frame) {
		byte[] SPSwithoutStartCode = removeStartCodeFromFrame(frame.data);
		if (!Arrays.equals(SPSwithoutStartCode, mSPS)) { // if SPS not equal, update
			mSPS = SPSwithoutStartCode.clone();

			int[] width_and_height = new SPSparser().getWidthAndHeight(mSPS);
			mWidth = width_and_height[0];
			mHeight = width_and_height[1];

			String SPS = "";
			for (int i = 0; i < mSPS.length; i++) {
				SPS += (mSPS[i] & (0xff)) + " ";
			}
			Log.d(LOG_TAG, "updated SPS = " + SPS + ", width = " + mWidth + ", height = " + mHeight);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same steps as updateSPS, for the PPS, without parsing a resolution.
	 */
	private boolean updatePPS(Frame frame) {
		byte[] PPSwithoutStartCode = removeStartCodeFromFrame(frame.data);
		if (!Arrays.equals(PPSwithoutStartCode, mPPS)) { // if PPS not equal, update
			mPPS = PPSwithoutStartCode.clone();

			String PPS = "";
            for (int i = 0; i < PPSwithoutStartCode.length; i++) {
				PPS += (PPSwithoutStartCode[i] & (0xff)) + " ";
			}
			Log.d(LOG_TAG, "updated PPS = " + PPS);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Feeds one frame to the active decoder, and drops it when that decoder is null, as it is
	 * after free().
	 */
	private void putDataToDecoder(Frame frame) {
		if (mHardwareDecoderEnabled) { // use hardware decoder
			if (h264HardwareDecoder == null) {
				return;
			}
			/*
			 * The hardware decoder receives parameter sets (SPS/PPS) through
			 * a separate function instead of putData.
			 */
            if (mGettingThumbnail) {
                if (frame.type == Frame.FRAME_TYPE_I) {
                    byte[] data = addParametersToFrame(frame.data);
                    new HardwareScreenshot(data, mWidth, mHeight, true, this, mGid, mUid).start();
                    stopThread();
                }
                return;
            }
			if (frame.type == Frame.FRAME_TYPE_I) {
				h264HardwareDecoder.putData(frame.data, frame.type);
				/*
				 * Only IDR frames, with SPS and PPS prepended, are used for
				 * screenshots.
				 */
				if (mTakingScreenshot) {
					byte[] dataWithParameters = addParametersToFrame(frame.data);
					new HardwareScreenshot(dataWithParameters, mWidth, mHeight, false, this, mGid, mUid).start();
					mTakingScreenshot = false;
				}
			} else if (frame.type == Frame.FRAME_TYPE_P) {
				h264HardwareDecoder.putData(frame.data, frame.type);
			} else if (frame.type == Frame.FRAME_TYPE_SPS) {
				h264HardwareDecoder.putConfiguration(frame.data, mWidth, mHeight);
			} else if (frame.type == Frame.FRAME_TYPE_PPS) {
				h264HardwareDecoder.putConfiguration(frame.data);
			}
        } else { // use software decoder
			if (h264SoftwareDecoder == null) {
				return;
			}
			if (frame.type == Frame.FRAME_TYPE_I) {
				h264SoftwareDecoder.putData(frame.data, frame.type);
			} else if (frame.type == Frame.FRAME_TYPE_P) {
				h264SoftwareDecoder.putData(frame.data, frame.type);
			} else if (frame.type == Frame.FRAME_TYPE_SPS) {
				h264SoftwareDecoder.updateParameter(frame.data, mWidth, mHeight);
			} else if (frame.type == Frame.FRAME_TYPE_PPS) {
				h264SoftwareDecoder.updateParameter(frame.data);
			}
		}
	}

	/**
	 * Pulls decoded output and tells the listener that playback started on the first output. The
	 * hardware path only learns whether output came out; the software path gets the image buffer,
	 * which also serves thumbnails and screenshots.
	 */
	private void getDataAndDisplay() {
		if (mHardwareDecoderEnabled) { // use hardware decoder
            if (mGettingThumbnail) {
                return;
            }
            if (h264HardwareDecoder == null) {
                return;
            }
            boolean gotData = h264HardwareDecoder.getData(mMediaState);
            if (mStartPlaying == false && gotData) {
                // has data to display, notify app layer to hide loading
                mStartPlaying = true;
                mVideoPlayListener.onStartPlaying(mWidth, mHeight);
            }
		} else { // use software decoder
			if (h264SoftwareDecoder == null) {
				return;
			}
            ByteBuffer decoded_image = h264SoftwareDecoder.getData();
            if (decoded_image != null) {
                // Rewound so that the screenshot reads the image from its start.
                decoded_image.rewind();
                if (mStartPlaying == false) {
					// has data to display, notify app layer to hide loading
                    mStartPlaying = true;
                    mVideoPlayListener.onStartPlaying(mWidth, mHeight);
				}
                // In software mode the thumbnail comes from the first decoded image, so
                // onStartPlaying has already fired before the thread stops.
                if (mGettingThumbnail) {
                    new SoftwareScreenshot(decoded_image, mWidth, mHeight, true, this, mGid, mUid).start();
                    stopThread();
                    return;
                }
				// decoded image can be used to do screenshot
                if (mTakingScreenshot) {
                    new SoftwareScreenshot(decoded_image, mWidth, mHeight, false, this, mGid, mUid).start();
					mTakingScreenshot = false;
				}
			}
		}
	}

	/**
	 * Returns how many packets were skipped between the previous 16-bit RTP sequence number and
	 * this one: 0 for the first or an in-order packet, and -1 for a late or repeated one.
	 * Differences of half the range or more are read across the wrap at 65536.
	 */
	private int checkLostPacket(int cur_seq) {
		int lostPackets = 0;
		if (mPreviousSeq != -1) { // if mPreviousSeq is -1, it is the first packet
			// The expected number wraps, so after 65535 it is 0; a previous 65535 followed by 2
			// counts 2 lost.
			int expSeq = (++mPreviousSeq % 65536);
            lostPackets = cur_seq - expSeq;
			// A forward jump of 32768 or more counts as a late packet from before a wrap: previous
			// 1 and current 65535 give 65533, and the method returns -1.
			if (lostPackets >= 32768) {
                lostPackets = -1;
            } else if (lostPackets < 0) {
				if (lostPackets >= -32768) {
                    lostPackets = -1;
				} else {
                    lostPackets += 65536;
				}
			}
            if (lostPackets > 0) {
                mLostPacket += lostPackets;
                mRecentLostPacketCount += lostPackets;
                Log.w(LOG_TAG, "lost packets = " + lostPackets + ", exp = " + expSeq + ", cur = " + cur_seq);
            }
        }
        // The previous number is replaced even for late packets, so the next expected value
        // follows the latest packet seen; every call counts as one received packet.
        mPreviousSeq = cur_seq;
		mReceivedPacket++;
        return lostPackets;
	}

	/**
	 * Assumes a 4-byte start code at the front; data shorter than 4 bytes gives a negative array
	 * size and throws.
	 */
	private byte[] removeStartCodeFromFrame(byte[] data) {
		byte[] dataWithoutStartCode = new byte[data.length - 4];
		System.arraycopy(data, 4, dataWithoutStartCode, 0, data.length - 4);
		return dataWithoutStartCode;
	}

	/**
	 * Lays out start code, SPS, start code, PPS, then the frame unchanged. With a 10-byte SPS, a
	 * 4-byte PPS and a 100-byte frame, the result is 122 bytes, with the PPS at offset 18 and the
	 * frame at 22.
	 */
	private byte[] addParametersToFrame(byte[] data) {
		byte[] dataWithParameters = new byte[data.length + mSPS.length + mPPS.length + 8];
		System.arraycopy(NAL_START_CODE, 0, dataWithParameters, 0, 4);
		System.arraycopy(mSPS, 0, dataWithParameters, 4, mSPS.length);
		System.arraycopy(NAL_START_CODE, 0, dataWithParameters, mSPS.length + 4, 4);
		System.arraycopy(mPPS, 0, dataWithParameters, mSPS.length + 8, mPPS.length);
		System.arraycopy(data, 0, dataWithParameters, mSPS.length + mPPS.length + 8, data.length);
		return dataWithParameters;
	}

	/**
	 * Releases the recorder, the audio player, the active decoder and the thumbnail timer. A false
	 * stop flag means the loop ended on a receive error, which is reported as an unexpected stop.
	 */
	private void free() {
		stopRecording();

		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
			mAudioPlayer = null;
		}

		if (mHardwareDecoderEnabled) { // use hardware decoder
			h264HardwareDecoder.stop();
			h264HardwareDecoder = null;
		} else { // use software decoder
			h264SoftwareDecoder.stop();
			h264SoftwareDecoder = null;
		}
		if (mThumbnailTimer != null) {
			mThumbnailTimer.cancel();
			mThumbnailTimer.purge();
			mThumbnailTimer = null;
		}
        if (mStopThread != true) {
            mVideoPlayListener.onStoppedUnexpectedly();
        }
    }



	/**
	 * Stores the new surface size; only the software decoder is told about it.
	 */
	public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
		if (!mHardwareDecoderEnabled) {
			if (h264SoftwareDecoder != null) {
				h264SoftwareDecoder.updateSurface(width, height);
            }
		}
	}

    /**
     * Returns the counts since the previous call and starts a new span, so a caller polling once a
     * second gets frames, bytes and lost packets per second.
     */
    public RtspPlayer.RecentVideoInfo getRecentVideoInfo() {
        RtspPlayer.RecentVideoInfo recent_video_info = new RtspPlayer.RecentVideoInfo(mRecentFrameCount,
                mRecentDataCount, mRecentLostPacketCount);
        mRecentFrameCount = 0;
        mRecentDataCount = 0;
        mRecentLostPacketCount = 0;
        return recent_video_info;
    }

	/**
	 * Starts a recorder with the current SPS, PPS and size; the audio channel count passed is 0
	 * when there is no audio player. From then on dispatchFrame and dispatchAudio also hand data
	 * to the recorder.
	 */
	public void startRecording() {

		int audioChannel = (mAudioPlayer == null) ? 0 : mAudioDescriptor.audioChannel;
		mVideoRecorder = new VideoRecorder(mWidth, mHeight, mSPS, mPPS, audioChannel, mUid, mGid,
                this.mConfig.recording_preference);
		mIsRecording = true;
	}

	/**
	 * Also called from free(), so recording ends with playback; a second call only clears the
	 * flag, since the recorder is already null.
	 */
	public void stopRecording() {
		mIsRecording = false;
		if (mVideoRecorder != null) {
			mVideoRecorder.stop();
			mVideoRecorder = null;
		}
	}

	/**
	 * One-shot request, served by the next IDR frame on the hardware path or the next decoded
	 * image on the software path, which then clears the flag; calls before that add nothing.
	 */
	public void takeScreenshot() {
		if (!mTakingScreenshot) {
			mTakingScreenshot = true;
		}
	}

    /**
     * Requests a thumbnail once. The flag stops normal display and turns the next suitable frame
     * into a thumbnail, after which the thread stops. A 3 s timer stops the player and reports
     * onThumbnailFailed if the stop flag is still false by then, and free() cancels it.
     */
    public void getThumbnail() {
        if (mGettingThumbnail == false) {
            mGettingThumbnail = true;
            mThumbnailTimer = new Timer("ThumbnailTimer");
            mThumbnailTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mStopThread == false) {
                        Log.w(LOG_TAG, "time-out for getting thumbnail, stop");
                        // thumbnail timed out, stop the thread
                        stopThread();
                        mVideoPlayListener.onThumbnailFailed();
                    }
                }
            }, 3 * 1000);
        }
    }

    /**
     * Loss rate is lost over received plus lost: 990 received and 10 lost logs 1000/10 and 0.01.
     * With no packets, the float division logs NaN.
     */
    public void showLossRate() {
        Log.d(LOG_TAG, "packet total/lossed : " + (mReceivedPacket + mLostPacket) + "/" +
                mLostPacket + ", loss rate = " + ((float) mLostPacket / (mReceivedPacket + mLostPacket)));
    }

	/**
	 * SDK level 16 is the threshold: at or above it the hardware decoder is used for the whole
	 * session, below it the software decoder.
	 */
	private void detectSDKVersion() {
        if (Build.VERSION.SDK_INT >= 16) {
            mHardwareDecoderEnabled = true;
            Log.d(LOG_TAG, "current SDK version = "
                    + Build.VERSION.SDK_INT + ", use hardware decoder");
        } else {  // sdk < 16
            mHardwareDecoderEnabled = false;
            Log.d(LOG_TAG, "current SDK version = "
                    + Build.VERSION.SDK_INT + ", use software decoder");
        }
    }

    /**
     * A decoder-side failure is reported to the listener and the player is then stopped, so free()
     * will not add onStoppedUnexpectedly.
     */
    @Override
    public void onInitializeCodecFailed() {
        mVideoPlayListener.onInitializeCodecFailed();
        stopThread();
    }

    @Override
    public void onThumbnailSuccess() {
        mVideoPlayListener.onThumbnailSuccess();
    }

    @Override
    public void onThumbnailFailed() {
        mVideoPlayListener.onThumbnailFailed();
    }

    /**
     * A missing SD card is reported to the listener as a failed thumbnail.
     */
    @Override
    public void onSDcardNotMounted() {
        mVideoPlayListener.onThumbnailFailed();
    }

    @Override
    public void onScreenshotDone() {
        mVideoPlayListener.onScreenshotDone();
    }

    /**
     * Callbacks from the player to the app. They may arrive on the receiving, jitter or timer
     * thread rather than the UI thread.
     */
    public interface VideoPlayListener {
        public void onStartPlaying(int width, int height);

        public void onThumbnailSuccess();

        public void onThumbnailFailed();

        public void onScreenshotDone();

        public void onStoppedUnexpectedly();

        public void onInitializeCodecFailed();
    }
}
