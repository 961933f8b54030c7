// Stand-in for WebRTC's org.webrtc.MediaStream (the stream a remote track is announced with).
package org.webrtc;

public class MediaStream {
  private final String id;

  MediaStream(String id) { this.id = id; }
}
