// Stand-in for WebRTC's org.webrtc.VideoSource: its capturer observer hands every captured frame
// to the tracks made from it.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  volatile boolean screencast;
  volatile boolean started;
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) { started = success; }
    @Override public void onCapturerStopped() { started = false; }
    // Delivers the frame as is; WebRTC's observer may crop, scale or drop it first.
    @Override public void onFrameCaptured(VideoFrame frame) {
      if (!disposed) for (VideoTrack track : tracks) track.deliver(frame);
    }
  };

  VideoSource(boolean screencast) { this.screencast = screencast; }

  public void setIsScreencast(boolean isScreencast) { screencast = isScreencast; }
  public CapturerObserver getCapturerObserver() { return observer; }
}
