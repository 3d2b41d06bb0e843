package com.elvefen.rtspplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.userinterface.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** The app as a user runs it, against the RTSP server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule
    public static final RtspServer server = new RtspServer();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        Device.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    String state() {
        return ((TextView) activity.findViewById(R.id.rtspplayer_state)).getText().toString();
    }

    void click(int button) {
        activity.findViewById(button).performClick();
    }

    void startPlaying(String uri) {
        Device.createSurface((SurfaceView) activity.findViewById(R.id.surface_view));
        ((EditText) activity.findViewById(R.id.edittext_set_uri)).setText(uri);
        click(R.id.button_start_playing);
    }

    void play() throws InterruptedException {
        startPlaying(server.uri());
        Device.waitFor("playing", 30000, () -> state().equals("playing"));
    }

    @Test
    public void opensWithItsControlsAndWaitsForTheSurface() {
        assertTrue(activity.findViewById(R.id.edittext_set_uri) instanceof EditText);
        assertTrue(activity.findViewById(R.id.surface_view) instanceof SurfaceView);
        assertTrue(activity.findViewById(R.id.rtspplayer_state) instanceof TextView);
        int[] buttons = {R.id.button_start_playing, R.id.button_stop_playing, R.id.button_start_recording,
                R.id.button_stop_recording, R.id.button_screenshot};
        String[] words = {"Start playing", "Stop playing", "Start recording", "Stop recording", "Screenshot"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(words[i], ((Button) activity.findViewById(buttons[i])).getText().toString());
        }

        ((EditText) activity.findViewById(R.id.edittext_set_uri)).setText(server.uri());
        click(R.id.button_start_playing);
        assertEquals("", state());
    }

    @Test
    public void startPlayingShowsTheStreamInItsAspect() throws Exception {
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        surface.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
        startPlaying(server.uri());
        assertEquals("connecting", state());
        Device.waitFor("playing", 30000, () -> state().equals("playing"));
        assertEquals(surface.getLayoutParams().width * 3, surface.getLayoutParams().height * 4);
    }

    @Implements(AudioTrack.class)
    public static class ShadowPlayingAudioTrack extends ShadowAudioTrack {
        static final AtomicInteger loudest = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] audio, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++) {
                loudest.accumulateAndGet(Math.abs(audio[i]), Math::max);
            }
            return size;
        }
    }

    @Test
    @Config(shadows = ShadowPlayingAudioTrack.class)
    public void playsTheToneOfThePcmuTrack() throws Exception {
        play();
        Device.waitFor("the tone", 20000, () -> ShadowPlayingAudioTrack.loudest.get() > 10000);
    }

    @Test
    public void stopPlayingTearsDownAndPlayingStartsAgain() throws Exception {
        play();
        int teardowns = server.teardowns.get();
        click(R.id.button_stop_playing);
        assertEquals("stopped", state());
        Device.waitFor("TEARDOWN", 10000, () -> server.teardowns.get() > teardowns);

        click(R.id.button_start_playing);
        assertEquals("connecting", state());
        Device.waitFor("playing again", 30000, () -> state().equals("playing"));
    }

    @Test
    public void reportsAFailedConnection() throws Exception {
        startPlaying("rtsp://127.0.0.1:" + RtspServer.freePort() + "/test");
        Device.waitFor("connection failed", 20000, () -> state().equals("stopped(connection failed)"));
    }

    @Test
    public void reportsAnEmptyUriAndPlaysAfterIt() throws Exception {
        startPlaying("");
        Device.waitFor("connection failed", 20000, () -> state().equals("stopped(connection failed)"));
        play();
    }

    @Test
    public void reportsACameraThatGoesAway() throws Exception {
        RtspServer camera = RtspServer.started();
        try {
            startPlaying(camera.uri());
            Device.waitFor("playing", 30000, () -> state().equals("playing"));
        } finally {
            camera.stop();
        }
        Device.waitFor("disconnected", 10000, () -> state().equals("stopped(disconnected)"));
    }

    @Test
    public void reportsAVideoCodecItCannotPlay() throws Exception {
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=camera\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 26\r\na=control:stream=0\r\n";
        Thread answering = new Thread(() -> answer(peer, sdp, new byte[0]));
        answering.start();
        startPlaying("rtsp://127.0.0.1:" + peer.getLocalPort() + "/test");
        Device.waitFor("codec not support", 20000, () -> state().equals("stopped(codec not support)"));
        peer.close();
    }

    @Test
    public void reportsAVideoWithoutParameterSets() throws Exception {
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=camera\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:stream=0\r\n";
        new Thread(() -> answer(peer, sdp, new byte[0])).start();
        startPlaying("rtsp://127.0.0.1:" + peer.getLocalPort() + "/test");
        Device.waitFor("cannot play video", 20000, () -> state().equals("stopped(cannot play video)"));
        peer.close();
    }

    /**
     * A camera that answers every request with 200, DESCRIBE with the given SDP and SETUP with
     * interleaved channels 0-1, and streams the given bytes after PLAY.
     */
    static void answer(ServerSocket peer, String sdp, byte[] stream) {
        try (Socket socket = peer.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String method = null;
            String cseq = null;
            for (String line; (line = in.readLine()) != null; ) {
                if (method == null) {
                    method = line.split(" ")[0];
                } else if (line.startsWith("CSeq:")) {
                    cseq = line.substring(5).trim();
                } else if (line.isEmpty()) {
                    String body = method.equals("DESCRIBE") ? sdp : "";
                    String setup = method.equals("SETUP") ? "Transport: RTP/AVP/TCP;interleaved=0-1\r\nSession: 1\r\n" : "";
                    out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + setup + "Content-Length: " + body.length()
                            + "\r\n\r\n" + body).getBytes());
                    if (method.equals("PLAY")) {
                        out.write(stream);
                    }
                    method = null;
                }
            }
        } catch (IOException e) {
            // the player closed the connection
        }
    }

    @Test
    public void reportsAVideoItCannotDecode() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("no decoder for this stream");
                    }
                }));
        startPlaying(server.uri());
        Device.waitFor("cannot play video", 20000, () -> state().equals("stopped(cannot play video)"));
    }

    @Test
    public void screenshotSavesTheStreamPicture() throws Exception {
        play();
        click(R.id.button_screenshot);
        File folder = Device.storage("RtspPlayer/images/user");
        // written whole once it ends with the JPEG end-of-image marker
        Device.waitFor("the screenshot", 20000, () -> {
            File[] files = folder.listFiles();
            byte[] jpeg = (files != null && files.length == 1) ? readAll(files[0]) : new byte[0];
            return jpeg.length > 2 && jpeg[jpeg.length - 2] == (byte) 0xFF && jpeg[jpeg.length - 1] == (byte) 0xD9;
        });
        File file = folder.listFiles()[0];
        assertTrue(file.getName().matches("pic_\\d{14}_camera\\.jpg"));
        BufferedImage picture = ImageIO.read(file);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
        // The first, second and last of the test picture's colour bars: white, yellow and blue.
        assertColour(0xFFFFFF, picture.getRGB(20, 60));
        assertColour(0xFFFF00, picture.getRGB(65, 60));
        assertColour(0x0000FF, picture.getRGB(300, 60));
    }

    static void assertColour(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = ((expected >> shift) & 0xff) - ((actual >> shift) & 0xff);
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                    Math.abs(difference) < 48);
        }
    }

    @Test
    public void captureButtonsDoNothingWhileNotPlaying() throws Exception {
        click(R.id.button_screenshot);
        click(R.id.button_start_recording);
        click(R.id.button_stop_recording);
        Device.pass(1000);
        assertFalse(Device.storage("RtspPlayer").exists());
    }

    @Test
    public void recordsTheStreamToAvi() throws Exception {
        play();
        click(R.id.button_start_recording);
        Device.pass(3000);
        click(R.id.button_stop_recording);
        File file = recording(Device.storage("RtspPlayer/videos/user"), "avi");
        assertTrue(file.getName().matches("video_\\d{14}_camera\\.avi"));
        checkAvi(ByteBuffer.wrap(readAll(file)).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * The one recording of that type in the folder, once its trailer is written: for AVI the RIFF
     * size then covers the file, for MP4 the moov box after mdat ends the file.
     */
    static File recording(File folder, String type) throws InterruptedException {
        File[] found = new File[1];
        Device.waitFor("the recording", 20000, () -> {
            File[] files = folder.listFiles((dir, name) -> name.endsWith("." + type));
            found[0] = (files != null && files.length == 1) ? files[0] : null;
            ByteBuffer b = ByteBuffer.wrap(found[0] == null ? new byte[0] : readAll(found[0]));
            if (b.capacity() < 48) {
                return false;
            }
            if (type.equals("avi")) {
                return Integer.reverseBytes(b.getInt(4)) == b.capacity() - 8;
            }
            int moov = 40 + b.getInt(40);
            return b.getInt(40) > 0 && moov + 8 <= b.capacity() && moov + b.getInt(moov) == b.capacity();
        });
        return found[0];
    }

    static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String fourcc(ByteBuffer b, int position) {
        byte[] id = new byte[4];
        b.position(position);
        b.get(id);
        return new String(id);
    }

    /** H.264 320x240 and PCMU 8000 Hz mono, with sizes, index and counts that agree. */
    static void checkAvi(ByteBuffer b) {
        assertEquals("RIFF", fourcc(b, 0));
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals("AVI ", fourcc(b, 8));
        assertEquals("hdrl", fourcc(b, 20));
        assertEquals("avih", fourcc(b, 24));
        int totalFrames = b.getInt(48);
        assertEquals(2, b.getInt(56));
        assertEquals(320, b.getInt(64));
        assertEquals(240, b.getInt(68));
        assertEquals("vids", fourcc(b, 108));
        assertEquals("H264", fourcc(b, 188));
        assertEquals(totalFrames, b.getInt(140));
        assertEquals("auds", fourcc(b, 232));
        assertEquals(7, b.getShort(296));
        assertEquals(1, b.getShort(298));
        assertEquals(8000, b.getInt(300));

        int movi = 20 + b.getInt(16);
        assertEquals("movi", fourcc(b, movi + 8));
        int end = movi + 8 + b.getInt(movi + 4);
        List<Integer> chunks = new ArrayList<>();
        int videoChunks = 0;
        for (int position = movi + 12; position < end; position += 8 + b.getInt(position + 4) + (b.getInt(position + 4) & 1)) {
            String id = fourcc(b, position);
            assertTrue(id, id.equals("00dc") || id.equals("01wb"));
            if (id.equals("00dc") && videoChunks++ == 0) {
                // the first key frame carries the SPS ahead of it
                assertEquals(0x00000001, Integer.reverseBytes(b.getInt(position + 8)));
                assertEquals(7, b.get(position + 12) & 0x1f);
            }
            chunks.add(position);
        }
        assertEquals(totalFrames, videoChunks);
        assertTrue(videoChunks > 15);
        assertTrue(chunks.size() > videoChunks);

        assertEquals("idx1", fourcc(b, end));
        assertEquals(chunks.size() * 16, b.getInt(end + 4));
        assertEquals(b.capacity(), end + 8 + chunks.size() * 16);
        for (int i = 0; i < chunks.size(); i++) {
            int entry = end + 8 + i * 16;
            int chunk = chunks.get(i);
            assertEquals(fourcc(b, chunk), fourcc(b, entry));
            assertEquals(chunk - (movi + 8), b.getInt(entry + 8));
            assertEquals(b.getInt(chunk + 4), b.getInt(entry + 12));
        }
        assertEquals(0x10, b.getInt(end + 8 + 4) & 0x10);
    }
}
