// Stand-in for WebRTC's org.webrtc.GlRectDrawer (draws nothing, see GlGenericDrawer).
package org.webrtc;

public class GlRectDrawer extends GlGenericDrawer {
  public GlRectDrawer() {
    super("void main() {\n  gl_FragColor = sample(tc);\n}\n", new ShaderCallbacks() {
      @Override public void onNewShader(GlShader shader) {}
      @Override public void onPrepareShader(GlShader shader, float[] texMatrix, int frameWidth, int frameHeight, int viewportWidth, int viewportHeight) {}
    });
  }
}
