// Stand-in for WebRTC's org.webrtc.AudioSource (no audio is captured).
package org.webrtc;

public class AudioSource extends MediaSource {}
