package com.elvefen.rtspplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What a device gives the app and Robolectric leaves off: storage, an H.264 decoder, a surface. */
class Device {
    static final int FRAME_BUFFER_SIZE = 512 * 1024;
    static final int TICK_MS = 50;

    static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(
                FRAME_BUFFER_SIZE, FRAME_BUFFER_SIZE, (in, out) -> out.put(in)));
    }

    /** The window creates the surface and gives it a size, as a device's would. */
    static void createSurface(SurfaceView view) {
        createSurface(shadowOf(view).getFakeSurfaceHolder());
    }

    static void createSurface(ShadowSurfaceView.FakeSurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, 640, 480);
        }
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Lets time pass as on a device: the clock ticks with real time, and the main looper runs. */
    static void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        Thread.sleep(TICK_MS);
    }

    static void pass(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            tick();
        }
    }

    /** Lets time pass until the condition holds, failing after the timeout. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            tick();
        }
    }
}
