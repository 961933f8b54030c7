// Stand-in for WebRTC's package-private org.webrtc.GlGenericDrawer. Without GL nothing is drawn:
// the shader source is kept and the draw calls do nothing, so the callbacks are never reached.
package org.webrtc;

class GlGenericDrawer implements RendererCommon.GlDrawer {
  public interface ShaderCallbacks {
    void onNewShader(GlShader shader);
    void onPrepareShader(GlShader shader, float[] texMatrix, int frameWidth, int frameHeight, int viewportWidth, int viewportHeight);
  }

  final String genericFragmentSource;
  final ShaderCallbacks shaderCallbacks;

  GlGenericDrawer(String genericFragmentSource, ShaderCallbacks shaderCallbacks) {
    this.genericFragmentSource = genericFragmentSource;
    this.shaderCallbacks = shaderCallbacks;
  }

  @Override public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}
  @Override public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}
  @Override public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}
  @Override public void release() {}
}
