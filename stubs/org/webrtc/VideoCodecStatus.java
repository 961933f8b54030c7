// Stand-in for WebRTC's org.webrtc.VideoCodecStatus (the constants the stand-in codecs return).
package org.webrtc;

public enum VideoCodecStatus { OK, NO_OUTPUT, ERROR }
