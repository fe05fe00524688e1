# RTSP test server (gst-rtsp-server through python3-gi): serves a live H.264 + AAC test stream
# on 127.0.0.1, RTP over UDP or over the RTSP TCP connection.
# Usage: /usr/bin/python3 gst_rtsp_server.py PORT SESSION_TIMEOUT_S MOUNT...
# PORT 0 takes a free port; the first line printed is the port really bound.
import sys, gi
gi.require_version('Gst', '1.0'); gi.require_version('GstRtspServer', '1.0')
from gi.repository import Gst, GstRtspServer, GLib
port, timeout, mounts = sys.argv[1], int(sys.argv[2]), sys.argv[3:] or ['/live/myStream']
Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address('127.0.0.1'); server.set_service(port)
launch = ('( videotestsrc is-live=true pattern=smpte ! video/x-raw,width=160,height=120,framerate=15/1 '
          '! x264enc tune=zerolatency speed-preset=ultrafast bitrate=200 key-int-max=30 ! rtph264pay name=pay0 pt=96 '
          'audiotestsrc is-live=true wave=sine ! audio/x-raw,rate=44100,channels=1 ! voaacenc bitrate=64000 '
          '! rtpmp4apay name=pay1 pt=97 )')
for m in mounts:
    f = GstRtspServer.RTSPMediaFactory(); f.set_launch(launch); f.set_shared(True)
    server.get_mount_points().add_factory(m, f)
# a short session timeout shows whether the client keeps its session alive
server.connect('client-connected', lambda s, c: c.connect('new-session', lambda c, sess: sess.set_timeout(timeout)))
server.attach(None)
print(server.get_bound_port(), flush=True)
GLib.MainLoop().run()
