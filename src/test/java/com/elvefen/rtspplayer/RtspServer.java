/*
 * Runs the Python script named by the rtsp.server.script system property as a child RTSP server
 * for tests, either as a JUnit rule through before() and after() or directly through started() and
 * stop(). The chosen port is the script's only argument, and uri() points at it on 127.0.0.1. A
 * daemon thread reads the child's merged output: a "ready" line releases before(), and each
 * "TEARDOWN" line adds one to teardowns.
 */
package com.elvefen.rtspplayer;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The GStreamer RTSP server from stubs/, on a free loopback port, as the camera of a test. */
class RtspServer extends ExternalResource {
    /**
     * Picked once, when the object is built and before the server starts.
     */
    final int port = freePort();
    /**
     * Written by the reader thread and read by tests, so it is atomic.
     */
    final AtomicInteger teardowns = new AtomicInteger();
    private Process process;

    /**
     * For tests not using the rule: the caller must end the server with stop() or after().
     */
    static RtspServer started() throws Exception {
        RtspServer server = new RtspServer();
        server.before();
        return server;
    }

    @Override
    protected void before() throws Exception {
        // stderr is merged into stdout so that one reader drains both pipes, and the child cannot
        // block on a full, unread pipe.
        process = new ProcessBuilder("/usr/bin/python3", System.getProperty("rtsp.server.script"),
                String.valueOf(port)).redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    // Lines are compared whole, so the script must print "ready" and "TEARDOWN" on
                    // lines of their own.
                    if (line.equals("ready")) ready.countDown();
                    if (line.equals("TEARDOWN")) teardowns.incrementAndGet();
                }
            } catch (IOException e) {
                // the server ended
            }
        });
        // A daemon thread, so a child that never closes its output does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        // On a 20 s timeout the child is stopped before the exception, so a failed start leaves no
        // server behind for later tests.
        if (!ready.await(20, TimeUnit.SECONDS)) {
            stop();
            throw new IllegalStateException("RTSP server did not start");
        }
    }

    String uri() {
        return "rtsp://127.0.0.1:" + port + "/test";
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Waits at most 10 s; the result is ignored, so stop() returns even if the child is still
        // alive.
        process.waitFor(10, TimeUnit.SECONDS);
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (InterruptedException e) {
            // after() cannot throw InterruptedException, so the thread's interrupt flag is set
            // again instead.
            Thread.currentThread().interrupt();
        }
    }

    static int freePort() {
        // Port 0 lets the system pick a free port; the socket closes on return, so the port is
        // only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
