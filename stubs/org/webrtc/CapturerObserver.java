// Stand-in for WebRTC's org.webrtc.CapturerObserver (no native library; see PeerConnection).
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
  void onFrameCaptured(VideoFrame frame);
}
