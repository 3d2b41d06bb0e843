#!/usr/bin/python3
"""Stand-in (stubs/) for the camera that the player connects to: Debian's GStreamer RTSP server
serving rtsp://127.0.0.1:PORT/test, a live 320x240 test picture in H.264 and a tone in PCMU.

Usage: /usr/bin/python3 stubs/rtsp_server.py PORT
Prints "ready" once it listens, and "TEARDOWN" for each TEARDOWN request it gets.
"""
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer  # noqa: E402

# One slice a picture and a key frame every second; single NAL unit and FU-A packets only.
PIPELINE = (
    "( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=15/1"
    " ! x264enc speed-preset=ultrafast bframes=0 key-int-max=15 threads=1 sliced-threads=false"
    " ! video/x-h264,profile=baseline"
    " ! rtph264pay name=pay0 pt=96 aggregate-mode=none"
    " audiotestsrc is-live=true ! audio/x-raw,rate=8000,channels=1"
    " ! mulawenc ! rtppcmupay name=pay1 )"
)


def on_client_connected(server, client):
    client.connect("teardown-request", lambda c, context: print("TEARDOWN", flush=True))


def main():
    Gst.init(None)
    server = GstRtspServer.RTSPServer()
    server.set_address("127.0.0.1")
    server.set_service(sys.argv[1])
    factory = GstRtspServer.RTSPMediaFactory()
    factory.set_launch(PIPELINE)
    server.get_mount_points().add_factory("/test", factory)
    server.connect("client-connected", on_client_connected)
    server.attach(None)
    print("ready", flush=True)
    GLib.MainLoop().run()


if __name__ == "__main__":
    main()
