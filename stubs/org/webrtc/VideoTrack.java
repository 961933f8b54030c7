// Stand-in for WebRTC's org.webrtc.VideoTrack: frames its source receives go to its sinks while
// it is enabled.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final VideoSource source;

  VideoTrack(String id, VideoSource source) {
    super(id, "video");
    this.source = source;
    if (source != null) source.tracks.add(this);
  }

  public void addSink(VideoSink sink) { sinks.addIfAbsent(sink); }
  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  void deliver(VideoFrame frame) {
    if (enabled()) for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  @Override public void dispose() {
    if (source != null) source.tracks.remove(this);
    sinks.clear();
  }
}
