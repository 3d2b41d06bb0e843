/*
 * Drives an RTSP handshake of OPTIONS, DESCRIBE, SETUP for video and optionally audio, then PLAY,
 * over an RTSPClient using plain TCP, and reports the outcome to a RtspclientListener.
 * startConnection sends the first request, and each 200 response arriving in response() sends the
 * next one. mRequestState records the pending step, so a timeout resends that step and late or
 * repeated responses are ignored. The SDP passed to mediaDescriptor() is parsed into
 * mMediaDescriptor and, for H.264, into SPS and PPS strings; DESCRIBE's response then picks the
 * media resources to set up. Errors, non-200 responses and exhausted retries close the socket and
 * call onConnectionFailed, while a successful PLAY hands the transport, parameter sets and
 * descriptor to the listener on a new thread.
 */
package com.elvefen.rtspplayer;

import android.util.Log;

import br.com.voicetechnology.rtspclient.MissingHeaderException;
import br.com.voicetechnology.rtspclient.RTSPClient;
import br.com.voicetechnology.rtspclient.concepts.Client;
import br.com.voicetechnology.rtspclient.concepts.ClientListener;
import br.com.voicetechnology.rtspclient.concepts.Request;
import br.com.voicetechnology.rtspclient.concepts.Response;
import br.com.voicetechnology.rtspclient.concepts.Transport;
import br.com.voicetechnology.rtspclient.transport.PlainTCP;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Registered with RTSPClient as its ClientListener, so the library's callbacks (response,
 * requestFailed, generalError, requestTimeout, mediaDescriptor) drive every step after the first
 * OPTIONS request.
 */
class Rtspclient implements ClientListener {

    private static final String LOG_TAG = "RtspPlayer-Rtspclient";

    // maximum retry time for timeout request
    private static final int MAX_TIMEOUT_RETRY_TIMES = 6;

    // maximum retry time for error occurred during request process
    private static final int MAX_ERROR_RETRY_TIMES = 3;

    // request type
    private static final int REQUEST_OPTION   = 0;
    private static final int REQUEST_DESCRIBE = 1;
    /**
     * REQUEST_SETUP is handled only by the four-argument sendRequest; the one-argument form sends
     * it to its default branch, which returns RESULT_FAILED.
     */
    private static final int REQUEST_SETUP    = 2;
    private static final int REQUEST_PLAY     = 3;
    private static final int REQUEST_TEARDOWN = 4;


    // request result
    private static final int RESULT_SUCCESS = 0;
    /**
     * RESULT_RETRY makes tryToSendRequest try again, RESULT_FAILED ends its loop at once, and both
     * end in setConnectionFailed once the loop exits without success.
     */
    private static final int RESULT_RETRY   = 1;
    private static final int RESULT_FAILED  = -1;

    // request state
    private static final int STATE_STOPPED                = -1;
    /**
     * The values rise with handshake progress, so response() can use a less-than test to skip a
     * response for a step already passed; STOPPED at -1 sorts before every step.
     */
    private static final int STATE_REQUEST_OPTION         = 0;
    private static final int STATE_REQUEST_DESCRIBE       = 1;
    private static final int STATE_REQUEST_SETUP_VIDEO    = 2;
    private static final int STATE_REQUEST_SETUP_AUDIO    = 3;
    private static final int STATE_REQUEST_PLAY           = 4;
    private static final int STATE_PLAYING                = 5;

    // parameter
    private int mRequestState = STATE_STOPPED;
    private String mRequestURI;
    /**
     * Taken from the DESCRIBE request's URI and used as the target of both SETUP requests,
     * including SETUP resends after a timeout.
     */
    private String mControlURI;
    private int mTimeoutRetryTimes = 0;
    /**
     * True from startConnection until the PLAY response; stopConnection uses it to choose between
     * cancelling the handshake and sending TEARDOWN.
     */
    private boolean mIsConnecting = false;
    /**
     * Checked before each next request in response() and in requestTimeout, so after a cancel no
     * further handshake step is sent; startConnection clears it.
     */
    private boolean mConnectionCanceled = false;
    private boolean mAudioEnabled = false;


    // instance
    private RTSPClient mClient;
    private RtspclientListener mRtspclientListener;

    /**
     * Next local port handed out by nextPort in steps of two; nothing resets it, so each DESCRIBE
     * response that allocates resources continues from the last value.
     */
    private int port = 9009;
    private MediaDescriptor mMediaDescriptor;
    private MediaResource mVideoResource;
    private MediaResource mAudioResource;

    private DatagramSocket udp_socket;

    // sps pps
    private String str_SPS;
    /**
     * Filled only by parseParameterSet for H.264 video; otherwise they keep whatever the last
     * parse left, null before any.
     */
    private String str_PPS;
    /**
     * Passed to every SETUP, and read in the PLAY handling and in startStreaming to choose between
     * the RTSP TCP transport and the UDP socket.
     */
    private String connect_type = "TCP";

    /**
     * The transport is fixed to PlainTCP here, and this object becomes the client's listener
     * before any request is sent.
     */
    public Rtspclient(RtspclientListener rtspclientListener) {
        mClient = new RTSPClient();
        mClient.setTransport(new PlainTCP());
        mClient.setClientListener(this);
        mRtspclientListener = rtspclientListener;
    }

    /**
     * Resets the per-connection flags and the timeout counter, then sends only OPTIONS; response()
     * sends the remaining steps as each 200 reply arrives.
     */
    public void startConnection(String uri, boolean audioEnabled) {
        mIsConnecting = true;
        mConnectionCanceled = false;
        mTimeoutRetryTimes = 0;
        mRequestURI = uri;
        mAudioEnabled = audioEnabled;
        tryToSendRequest(REQUEST_OPTION);
    }

    /**
     * Before the PLAY response arrives the handshake is only flagged as cancelled and the socket
     * closed; once playing, a TEARDOWN request is sent instead.
     */
    public void stopConnection() {
        if (mIsConnecting) {
            mConnectionCanceled = true;
            Log.d(LOG_TAG, "stop sending connection request");
            // force to close rtsp socket if connection canceled before playing
            if (mClient.getTransport().isConnected()) {
                Log.e(LOG_TAG, "close socket");
                mClient.getTransport().disconnect();
            }
        } else {
            tryToSendRequest(REQUEST_TEARDOWN);
        }
    }

    // Try to send request until retry successfully or error occurred.
    private void tryToSendRequest(int request) {
        int result;

        // try to send request
        for (int i = 0; i < MAX_ERROR_RETRY_TIMES; i++) {
            result = sendRequest(request);
            if (result == RESULT_SUCCESS) {
                return;
            } else if (result == RESULT_RETRY) {
                continue;
            } else { // invalid request
                break;
            }
        }
        setConnectionFailed();
    }

    // Try to send request until retry successfully or error occurred.
    // For setup request only.
    private void tryToSendRequest(int request, String controlURI, MediaResource mediaResource, String connectType) {
        int result;

        // try to send request
        for (int i = 0; i < MAX_ERROR_RETRY_TIMES; i++) {
            result = sendRequest(request, controlURI, mediaResource, connectType);
            if (result == RESULT_SUCCESS) {
                return;
            } else if (result == RESULT_RETRY) {
                continue;
            } else { // invalid request
                break;
            }
        }
        setConnectionFailed();
    }

    private int sendRequest(int request) {
        // RESULT_SUCCESS only means the request went out without an exception; whether the server
        // accepted it is learned later in response().
        int result = RESULT_SUCCESS;
        try {
            switch (request) {
            case REQUEST_OPTION:
                // The state is set before sending, so a timeout on this request makes
                // requestTimeout resend the same step.
                mRequestState = STATE_REQUEST_OPTION;
                do_option();
                break;
            case REQUEST_DESCRIBE:
                mRequestState = STATE_REQUEST_DESCRIBE;
                do_describe();
                break;
            case REQUEST_PLAY:
                mRequestState = STATE_REQUEST_PLAY;
                do_play();
                break;
            case REQUEST_TEARDOWN:
                // TEARDOWN leaves mRequestState untouched, so the state still reflects the last
                // handshake step.
                do_teardown();
                break;
            default:
                result = RESULT_FAILED;
                break;
            }
        } catch (UnknownHostException e) {
            Log.e(LOG_TAG, "request exception : UnknownHostException");
            result =  RESULT_FAILED;
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "request exception : URISyntaxException");
            result =  RESULT_FAILED;
        } catch (IOException e) {
            Log.e(LOG_TAG, "request exception : IOException");
            result =  RESULT_RETRY;
        } catch (MissingHeaderException e) {
            Log.e(LOG_TAG, "request exception : MissingHeaderException");
            result =  RESULT_RETRY;
        }

        return result;
    }

    // For setup request only.
    private int sendRequest(int request, String controlURI, MediaResource mediaResource, String connectType) {
        int result = RESULT_SUCCESS;
        try {
            switch (request) {
            case REQUEST_SETUP:
                // Chooses which SETUP state to record from the resource's media type; any other
                // type leaves the previous state in place.
                if (mediaResource.mediaType == MediaDescriptor.MEDIA_TYPE_VIDEO) {
                    mRequestState = STATE_REQUEST_SETUP_VIDEO;
                } else if (mediaResource.mediaType == MediaDescriptor.MEDIA_TYPE_AUDIO) {
                    mRequestState = STATE_REQUEST_SETUP_AUDIO;
                }
                do_setup(controlURI, mediaResource, connectType);
                break;
            default:
                result = RESULT_FAILED;
                break;
            }
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "request exception : URISyntaxException");
            result = RESULT_FAILED;
        } catch (IOException e) {
            Log.e(LOG_TAG, "request exception : IOException");
            result = RESULT_RETRY;
        } catch (MissingHeaderException e) {
            Log.e(LOG_TAG, "request exception : MissingHeaderException");
            result = RESULT_RETRY;
        }

        return result;
    }

    private void do_option() throws UnknownHostException, URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : option");
        // The request URI is passed both as the raw string and as a parsed URI; a malformed string
        // throws URISyntaxException here.
        mClient.options(mRequestURI, new URI(mRequestURI));
    }

    private void do_describe() throws URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : describe");
        mClient.describe(new URI(mRequestURI));
    }

    private void do_setup(String controlURI, MediaResource mediaResource, String connectType) throws URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : setup");
        // Sends the resource's local port, media type, track name and interleaved channel pair,
        // together with the connection type, to the library's setup call.
        mClient.setup_stun(new URI(controlURI), mediaResource
                .port, mediaResource.mediaType, mediaResource.resource, mediaResource.channel1, mediaResource.channel2, connectType);
    }

    private void do_play() throws URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : play");
        mClient.play();
    }

    private void do_teardown() throws UnknownHostException, URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : teardown");
        mClient.teardown();
    }

    @Override
    public void requestFailed(Client client, Request request, Throwable cause) {
        Log.e(LOG_TAG, "request failed : " + request.getMethod() + ", cause : " + cause);
        setConnectionFailed();
    }

    @Override
    public void response(Client client, Request request, Response response) {
        System.out.println("Got response: \n" + response);
        System.out.println("for the request: \n" + request);
        // Any status other than 200, for any method, closes the socket and reports the connection
        // as failed.
        if (response.getStatusCode() == 200) {
            switch (request.getMethod()) {
            case OPTIONS:
                // Example: a repeated OPTIONS 200 arriving after DESCRIBE was sent sees state 1,
                // which is not below 1, so it is ignored.
                if (mRequestState < STATE_REQUEST_DESCRIBE && !mConnectionCanceled) {
                    tryToSendRequest(REQUEST_DESCRIBE);
                }
                break;
            case DESCRIBE:
                if (mRequestState < STATE_REQUEST_SETUP_VIDEO && !mConnectionCanceled) {
                    // Reads mMediaDescriptor, which mediaDescriptor() fills from the SDP; if no
                    // supported video is found, the codec error path is taken instead of SETUP.
                    setMediaResource();
                    mControlURI = request.getURI();
                    if (mVideoResource != null) {
                        tryToSendRequest(REQUEST_SETUP, mControlURI, mVideoResource, connect_type);
                    } else {
                        setCodecNotSupported();
                    }
                }
                break;
            case SETUP:
                // Video SETUP comes first; audio SETUP follows only when an audio resource exists
                // and audio was requested, otherwise PLAY is sent directly.
                if (mRequestState == STATE_REQUEST_SETUP_VIDEO && !mConnectionCanceled) {
                    if (checkMediaChannel(MediaDescriptor.MEDIA_TYPE_VIDEO, response)) {
                        if (mAudioResource != null && mAudioEnabled) {
                            tryToSendRequest(REQUEST_SETUP, mControlURI, mAudioResource, connect_type);
                        } else {
                            tryToSendRequest(REQUEST_PLAY);
                        }
                    } else {
                        setConnectionFailed();
                    }
                } else if (mRequestState == STATE_REQUEST_SETUP_AUDIO && !mConnectionCanceled) {
                    // Reaches PLAY only after the audio SETUP reply has yielded valid interleaved
                    // channels.
                    if (checkMediaChannel(MediaDescriptor.MEDIA_TYPE_AUDIO, response)) {
                        tryToSendRequest(REQUEST_PLAY);
                    } else {
                        setConnectionFailed();
                    }
                }
                break;
            case PLAY:
                // receive play response success, start streaming
                Log.d(LOG_TAG, "receive play response");
                // The less-than test ignores a repeated PLAY response; clearing mIsConnecting
                // makes a later stopConnection send TEARDOWN.
                if (mRequestState < STATE_PLAYING) {
                    mRequestState = STATE_PLAYING;
                    mIsConnecting = false;
                    // A cancel during the handshake is honoured here by tearing the session down
                    // instead of starting to stream.
                    if (mConnectionCanceled) {
                        tryToSendRequest(REQUEST_TEARDOWN);
                    } else {
                        // With TCP, the transport's data flag is switched on before the listener
                        // receives that transport.
                        if(connect_type.equals("TCP"))
                            client.getTransport().setTCPDataRun(true);
                        // The listener is called on a new thread, not on the thread running this
                        // callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startStreaming(connect_type);
                            }
                        }).start();
                    }
                }
                break;
            case TEARDOWN:
                Log.d(LOG_TAG, "receive teardown response");
                break;
            default:
                break;
            }
        } else {
            Log.e(LOG_TAG, "response failed : " + request.getMethod());
            setConnectionFailed();
        }
    }

    @Override
    public void generalError(Client client, Throwable error) {
        Log.e(LOG_TAG, "general error");
        error.printStackTrace();
        setConnectionFailed();
    }

    @Override
    public void requestTimeout() {
        // The counter is reset by startConnection, so the limit of 6 covers one connection.
        if (mTimeoutRetryTimes < MAX_TIMEOUT_RETRY_TIMES && !mConnectionCanceled) {
            mTimeoutRetryTimes++;
            Log.w(LOG_TAG, "request time out, retry times = " + mTimeoutRetryTimes);
            // In STOPPED or PLAYING no request is resent, but the timeout still counts toward the
            // limit.
            switch (mRequestState) {
            case STATE_REQUEST_OPTION:
                tryToSendRequest(REQUEST_OPTION);
                break;
            case STATE_REQUEST_DESCRIBE:
                tryToSendRequest(REQUEST_DESCRIBE);
                break;
            case STATE_REQUEST_SETUP_VIDEO:
                tryToSendRequest(REQUEST_SETUP, mControlURI, mVideoResource, connect_type);
                break;
            case STATE_REQUEST_SETUP_AUDIO:
                tryToSendRequest(REQUEST_SETUP, mControlURI, mAudioResource, connect_type);
                break;
            case STATE_REQUEST_PLAY:
                tryToSendRequest(REQUEST_PLAY);
                break;
            default:
                break;
            }
        } else {
            setConnectionFailed();
        }
    }

    @Override
    public void mediaDescriptor(Client client, String descriptor) {
        /*getting video,audio track1, track2, parameter set*/
        mMediaDescriptor = new SDPparser().parse(descriptor);
        String log = "media description :";
        log += "\nvideo format = " + mMediaDescriptor.getVideo().mediaFormat;
        log += ", encoding name = " + mMediaDescriptor.getVideo().encodingName;
        log += ", sample rate = " + mMediaDescriptor.getVideo().sampleRate;
        log += ", frame rate = " + mMediaDescriptor.getVideo().frameRate;
        log += ", track = " + mMediaDescriptor.getVideo().trackName;
        log += "\naudio format = " + mMediaDescriptor.getAudio().mediaFormat;
        log += ", encoding name = " + mMediaDescriptor.getAudio().encodingName;
        log += ", sample rate = " + mMediaDescriptor.getAudio().sampleRate;
        log += ", audio channel = " + mMediaDescriptor.getAudio().audioChannel;
        log += ", track = " + mMediaDescriptor.getAudio().trackName;
        Log.d(LOG_TAG, log);
        // Only H.264 video gets SPS and PPS extracted; other codecs leave the stored strings as
        // they were.
        if(mMediaDescriptor.getVideo().encodingName.equals(MediaEncodingNames.ENCODING_NAME_H264)){
            parseParameterSet(descriptor);
        }
    }

    // generate increasing port every enquiry
    private int nextPort() {
        // Returns the current value and then advances: starting from 9009, the first call yields
        // 9009 and leaves 9011 for the next.
        port += 2;
        return port - 2;
    }

    /**
     * The socket is closed before the listener is told, so the listener never sees a connected
     * transport after a failure.
     */
    private void setConnectionFailed() {
        // force to close rtsp socket after error occurred
        if (mClient.getTransport().isConnected()) {
            Log.e(LOG_TAG, "close socket");
            mClient.getTransport().disconnect();
        }
        mRtspclientListener.onConnectionFailed();
    }

    private void setCodecNotSupported() {
        // force to close rtsp socket after codec not supported
        if (mClient.getTransport().isConnected()) {
            Log.e(LOG_TAG, "close socket");
            mClient.getTransport().disconnect();
        }
        mRtspclientListener.onCodecNotSupported();
    }

    // hand the UDP socket or the TCP transport to the listener
    private void startStreaming(String connectType){
        // Only the exact string "UDP" selects the datagram socket; any other value hands over the
        // RTSP transport.
        if(connectType.equals("UDP")){
            mRtspclientListener.onConnectionEstablished(udp_socket, str_SPS, str_PPS, mMediaDescriptor);
        }else {
            mRtspclientListener.onConnectionEstablished(mClient.getTransport(), str_SPS, str_PPS, mMediaDescriptor);
        }
    }

    /**
     * Audio is considered only when video is supported. Both resources are cleared first, so an
     * unsupported one stays null.
     */
    private void setMediaResource() {
        String tag;
        mVideoResource = null;
        mAudioResource = null;
        // Video is allocated first, so on the first DESCRIBE reply video gets port 9009 and audio,
        // if supported, gets 9011.
        if (mMediaDescriptor.getVideo().matchSupportedMediaFormat()) {
            mVideoResource = new MediaResource(MediaDescriptor.MEDIA_TYPE_VIDEO, mMediaDescriptor.getVideo().trackName, nextPort());
            if (mMediaDescriptor.getAudio().matchSupportedMediaFormat()) {
                mAudioResource = new MediaResource(MediaDescriptor.MEDIA_TYPE_AUDIO, mMediaDescriptor.getAudio().trackName, nextPort());
            } else {
                tag = mMediaDescriptor.getAudio().encodingName;
                if (tag.equals(MediaEncodingNames.ENCODING_NAME_NOT_SET)) {
                    Log.w(LOG_TAG, "audio info not found");
                } else {
                    Log.w(LOG_TAG, "unsupported audio format : " + tag);
                }
            }
        } else {
            tag = mMediaDescriptor.getVideo().encodingName;
            if (tag.equals(MediaEncodingNames.ENCODING_NAME_NOT_SET)) {
                Log.e(LOG_TAG, "video info not found");
            } else {
                Log.e(LOG_TAG, "unsupported video format: " + tag);
            }
        }
    }

    /**
     * Returns false when the matching resource is null or the
     * interleaved range cannot be parsed. The parsed channels go into mMediaDescriptor, not into
     * MediaResource.
     */
    private boolean checkMediaChannel(int mediaType, Response response) {
        String tag = "interleaved=";
        String responseStr = response.toString();
        try {
            // Example: for "interleaved=0-1\r\n" the text after the tag is "0-1\r\n", giving
            // channel1 "0" (before the first dash) and channel2 "1" (up to the CR).
            responseStr = responseStr.substring(responseStr.indexOf(tag) + tag.length());
            String str_channel1 = responseStr.substring(0, responseStr.indexOf("-"));
            // With no CR, LF or semicolon after the dash, findDivisionCharacter returns -1,
            // substring throws IndexOutOfBoundsException, and the method returns false.
            String str_channel2 = responseStr.substring(responseStr.indexOf("-") + 1, findDivisionCharacter(responseStr));
            int channel1 = Integer.parseInt(str_channel1);
            int channel2 = Integer.parseInt(str_channel2);
            // Parsed channels are stored only if the matching resource exists; a valid range with
            // a null resource still falls through to false.
            if (mediaType == MediaDescriptor.MEDIA_TYPE_VIDEO &&
                    mVideoResource != null) {
                Log.d(LOG_TAG, "video channel = " + channel1 + " & " + channel2);
                mMediaDescriptor.getVideo().interleavedChannel1 = channel1;
                mMediaDescriptor.getVideo().interleavedChannel2 = channel2;
                return true;
            } else if (mediaType == MediaDescriptor.MEDIA_TYPE_AUDIO &&
                    mAudioResource != null) {
                Log.d(LOG_TAG, "audio channel = " + channel1 + " & " + channel2);
                mMediaDescriptor.getAudio().interleavedChannel1 = channel1;
                mMediaDescriptor.getAudio().interleavedChannel2 = channel2;
                return true;
            }
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Parse channel failed!");
        } catch (IndexOutOfBoundsException e) {
            Log.e(LOG_TAG, "Parse channel failed!");
        }
        Log.e(LOG_TAG, "Check media channel failed!");
        return false;
    }

    private void parseParameterSet(String SDP){
        String parameter_tag = "sprop-parameter-sets=";
        String sdpStr = SDP;
        // Without the tag, the method returns early and the stored SPS and PPS keep their previous
        // values.
        if (sdpStr.indexOf(parameter_tag) == -1) {
            Log.e(LOG_TAG, "Parse SPS and PPS failed!");
            return;
        }
        try {
            // Example: for "sprop-parameter-sets=X,Y;rest", SPS becomes "X" (before the first
            // comma) and PPS becomes "Y" (up to the semicolon); if the end search fails after SPS
            // is set, SPS is updated but PPS is not.
            sdpStr = sdpStr.substring(sdpStr.indexOf(parameter_tag) + parameter_tag.length());
            this.str_SPS = sdpStr.substring(0, sdpStr.indexOf(","));
            this.str_PPS = sdpStr.substring(sdpStr.indexOf(",") + 1, findDivisionCharacter(sdpStr));
            Log.d(LOG_TAG,"SPS = "+str_SPS+", PPS = "+str_PPS);
        }catch(IndexOutOfBoundsException e){
            Log.e(LOG_TAG, "Parse SPS and PPS failed!");
        }
    }

    /**
     * Returns the earliest index of CR, LF or semicolon, or -1 if none occurs; for example,
     * "1;x\r\n" gives 1 because the semicolon comes before the CR.
     */
    private int findDivisionCharacter(String string) {
        int position_CR = string.indexOf("\r");
        int position_LF = string.indexOf("\n");
        int position_semicolon = string.indexOf(";");
        if (position_CR == -1 && position_LF == -1 && position_semicolon == -1) {
            return -1;
        }

        int position_min = Integer.MAX_VALUE;
        if (position_CR != -1 && position_CR < position_min) {
            position_min = position_CR;
        }
        if (position_LF != -1 && position_LF < position_min) {
            position_min = position_LF;
        }
        if (position_semicolon != -1 && position_semicolon < position_min) {
            position_min = position_semicolon;
        }

        return position_min;
    }

    /**
     * startStreaming picks one of the two onConnectionEstablished overloads by connection type,
     * while the failure and codec callbacks follow socket closing.
     */
    public interface RtspclientListener {
        void onConnectionEstablished(Transport transport, String SPS, String PPS, MediaDescriptor mediaDescriptor);
        void onConnectionEstablished(DatagramSocket transport, String SPS, String PPS, MediaDescriptor mediaDescriptor);
        void onConnectionFailed();
        void onCodecNotSupported();
    }

    /**
     * A non-static inner class whose fields do_setup passes to the library's setup call; any type
     * other than video is given the second channel pair.
     */
    public class MediaResource {

        int mediaType;
        String resource;
        int port;
        int channel1;
        int channel2;

        public MediaResource(int type, String res, int po) {
            mediaType = type;
            resource = res;
            port = po;

            // video uses interleaved channels 0/1, audio 2/3
            if (mediaType == MediaDescriptor.MEDIA_TYPE_VIDEO) {
                channel1 = 0;
                channel2 = 1;
            } else {
                channel1 = 2;
                channel2 = 3;
            }
        }

    }
}
