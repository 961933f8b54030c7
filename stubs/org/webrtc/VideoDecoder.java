// Stand-in for WebRTC's org.webrtc.VideoDecoder.
package org.webrtc;

public interface VideoDecoder {
  String getImplementationName();
}
