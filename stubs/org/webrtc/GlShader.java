// Stand-in for WebRTC's org.webrtc.GlShader. There is no GL here, so no shader is ever compiled
// and no uniform is ever found.
package org.webrtc;

public class GlShader {
  public int getUniformLocation(String label) { return -1; }
}
