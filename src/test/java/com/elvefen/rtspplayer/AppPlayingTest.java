package com.elvefen.rtspplayer;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.userinterface.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity against the RTSP server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppPlayingTest {
    static RtspServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RtspServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void launch() {
        Device.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.createSurface((SurfaceView) activity.findViewById(R.id.surface_view));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    String state() {
        return ((TextView) activity.findViewById(R.id.rtspplayer_state)).getText().toString();
    }

    void startPlaying(String uri) {
        ((EditText) activity.findViewById(R.id.edittext_set_uri)).setText(uri);
        activity.findViewById(R.id.button_start_playing).performClick();
    }

    @Test
    public void startPlayingShowsTheStreamInItsAspect() throws Exception {
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        surface.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
        startPlaying(server.uri());
        assertEquals("connecting", state());
        Device.waitFor("playing", 20000, () -> state().equals("playing"));
        assertEquals(surface.getLayoutParams().width * 3, surface.getLayoutParams().height * 4);
    }
}
