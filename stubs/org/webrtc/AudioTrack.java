// Stand-in for WebRTC's org.webrtc.AudioTrack (the volume is kept; no audio is played).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  volatile double volume = 1;

  AudioTrack(String id) { super(id, "audio"); }

  public void setVolume(double volume) { this.volume = volume; }
}
