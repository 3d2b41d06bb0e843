package com.elvefen.rtspplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** The library as another app uses it, against the RTSP server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RtspPlayerTest {
    @ClassRule
    public static final RtspServer server = new RtspServer();
    final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
    final Listener listener = new Listener();
    RtspPlayer player;

    static class Listener implements RtspPlayer.RtspListener {
        volatile int width;
        volatile int height;
        volatile int error = -1;

        @Override
        public void onForceStop(int error) {
            this.error = error;
        }

        @Override
        public void onStartPlaying(int videoW, int videoH) {
            width = videoW;
            height = videoH;
        }
    }

    @Before
    public void createPlayer() {
        Device.setUp();
        player = new RtspPlayer(listener, holder, "camera7", "tester");
        Device.createSurface(holder);
    }

    @After
    public void destroyPlayer() {
        player.stop();
        player.destroy();
    }

    void play(String uri) throws InterruptedException {
        assertTrue(player.play(uri));
        Device.waitFor("onStartPlaying", 30000, () -> listener.width != 0);
    }

    @Test
    public void playsAndCountsWhatArrivedSinceTheLastCall() throws Exception {
        play(server.uri());
        assertEquals(320, listener.width);
        assertEquals(240, listener.height);
        assertEquals(RtspPlayer.STATE_PLAYING, player.getState());

        player.getRecentVideoInfo();
        Device.pass(2000);
        RtspPlayer.RecentVideoInfo recent = player.getRecentVideoInfo();
        assertTrue(recent.frameCount >= 10 && recent.frameCount <= 60);
        assertTrue(recent.dataCount > recent.frameCount * 100L);
        assertEquals(0, recent.lostPacketCount);
        assertTrue(player.getRecentVideoInfo().frameCount < recent.frameCount);
    }

    @Test
    public void aServerThatGoesAwayStopsThePlayer() throws Exception {
        RtspServer leaving = RtspServer.started();
        play(leaving.uri());
        leaving.stop();
        Device.waitFor("onForceStop", 20000, () -> listener.error != -1);
        assertEquals(RtspPlayer.ERROR_DISCONNECTED, listener.error);
        assertEquals(RtspPlayer.STATE_STOP, player.getState());
    }

    @Test
    public void destroyTearsDownAStreamStillPlaying() throws Exception {
        play(server.uri());
        int teardowns = server.teardowns.get();
        player.destroy();
        Device.waitFor("TEARDOWN", 10000, () -> server.teardowns.get() > teardowns);
        assertTrue(holder.getCallbacks().isEmpty());
    }

    @Test
    public void refusesCallsThatDoNotFitItsState() throws Exception {
        assertFalse(player.screenshot());
        assertFalse(player.startRecording());
        assertFalse(player.stopRecording());
        assertFalse(player.stop());
        assertFalse(player.play(null));

        assertTrue(player.play(server.uri()));
        assertFalse(player.play(server.uri()));
        Device.waitFor("onStartPlaying", 30000, () -> listener.width != 0);
        assertFalse(player.play(server.uri()));
        assertFalse(player.stopRecording());
        assertTrue(player.startRecording());
        assertFalse(player.startRecording());

        assertTrue(player.stop());
        assertFalse(player.stop());
        assertFalse(player.screenshot());
    }

    @Test
    public void stopSavesAThumbnailFirstWhenAsked() throws Exception {
        RtspPlayer.Config config = new RtspPlayer.Config();
        config.thumbnail_on = true;
        player.configure(config);
        play(server.uri());
        int teardowns = server.teardowns.get();

        assertTrue(player.stop());
        File thumbnail = Device.storage("RtspPlayer/thumbnails/camera7.jpg");
        Device.waitFor("the thumbnail", 20000, () -> server.teardowns.get() > teardowns);
        BufferedImage picture = ImageIO.read(thumbnail);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
        MainActivityTest.assertColour(0xFFFF00, picture.getRGB(65, 60));
        assertEquals(RtspPlayer.STATE_STOP, player.getState());
    }

    @Test
    public void recordsToMp4WhenPreferredWithoutAudio() throws Exception {
        RtspPlayer.Config config = new RtspPlayer.Config();
        config.recording_preference = RtspPlayer.Config.RECORDING_PREFER_MP4;
        config.audio_on = false;
        player.configure(config);
        play(server.uri());
        assertTrue(player.startRecording());
        Device.pass(3000);
        assertTrue(player.stopRecording());

        File file = MainActivityTest.recording(Device.storage("RtspPlayer/videos/tester"), "mp4");
        assertTrue(file.getName().matches("video_\\d{14}_camera7\\.mp4"));
        ByteBuffer b = ByteBuffer.wrap(MainActivityTest.readAll(file));
        assertEquals("ftyp", MainActivityTest.fourcc(b, 4));
        assertEquals("mdat", MainActivityTest.fourcc(b, 44));
        int moov = 40 + b.getInt(40);
        assertEquals("moov", MainActivityTest.fourcc(b, moov + 4));
        assertEquals(b.capacity(), moov + b.getInt(moov));

        String text = new String(b.array(), java.nio.charset.StandardCharsets.ISO_8859_1);
        // the track's presentation size in 16.16 fixed point
        int tkhd = text.indexOf("tkhd", moov);
        assertEquals(320 << 16, b.getInt(tkhd + 80));
        assertEquals(240 << 16, b.getInt(tkhd + 84));
        int avc1 = text.indexOf("avc1", moov);
        assertEquals(320, b.getShort(avc1 + 4 + 24));
        assertEquals(240, b.getShort(avc1 + 4 + 26));
        int stsz = text.indexOf("stsz", moov);
        int samples = b.getInt(stsz + 12);
        assertTrue(samples > 15);
        long sizes = 0;
        for (int i = 0; i < samples; i++) {
            sizes += b.getInt(stsz + 16 + 4 * i);
        }
        assertEquals(8 + sizes, b.getInt(40));
        assertEquals(48, b.getInt(text.indexOf("stco", moov) + 12));
        // each sample is one NAL unit behind its length
        assertEquals(b.getInt(stsz + 16) - 4, b.getInt(48));
    }
}
