// Stand-in for WebRTC's org.webrtc.RtpReceiver: its track gets the frames a linked stand-in peer
// sends on the matching m-line (see PeerConnection).
package org.webrtc;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class RtpReceiver {
  private final MediaStreamTrack track;
  final long ssrc = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
  long frames;
  int frameWidth;
  int frameHeight;

  RtpReceiver(MediaStreamTrack.MediaType type) {
    String id = UUID.randomUUID().toString();
    track = type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack(id) : new VideoTrack(id, null);
  }

  public MediaStreamTrack track() { return track; }

  void deliver(VideoFrame frame) {
    synchronized (this) {
      frames++;
      frameWidth = frame.getRotatedWidth();
      frameHeight = frame.getRotatedHeight();
    }
    ((VideoTrack) track).deliver(frame);
  }
}
