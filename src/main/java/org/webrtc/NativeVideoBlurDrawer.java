/*
 * Builds a fragment shader that blurs with a 7×7 Gaussian kernel, plus a shader callback that
 * turns the public radius into a per-tap step in texture coordinates before each draw. The
 * callback reads radius through its owner link, so the blur can change between frames without
 * rebuilding the shader.
 */
package org.webrtc;

import android.opengl.GLES20;

public final class NativeVideoBlurDrawer extends GlGenericDrawer {
  /**
   * Blur radius in viewport pixels. It is read in onPrepareShader on every draw and is volatile so
   * that writes from another thread are seen; zero turns the blur off.
   */
  public volatile float radius;

  /**
   * Each weight is exp(-(x²+y²)/4.5), a Gaussian with sigma 1.5, divided by the sum over all 49
   * taps so the weights add to 1. Each tap coordinate is clamped to [0,1] so edge pixels repeat,
   * and a zero step skips the loop with a single sample.
   */
  private static String fragment() {
    final StringBuilder builder = new StringBuilder();
    builder.append("uniform vec2 blurStep;\n");
    builder.append("void main(){");
    builder.append("if(blurStep.x==0.0&&blurStep.y==0.0){gl_FragColor=sample(tc);return;}");
    builder.append("vec4 color=vec4(0.0);\n");
    double total = 0.0;
    for (int y = -3; y <= 3; ++y) {
      for (int x = -3; x <= 3; ++x) {
        total += Math.exp(-(x * x + y * y) / 4.5);
      }
    }
    for (int y = -3; y <= 3; ++y) {
      for (int x = -3; x <= 3; ++x) {
        final double weight = Math.exp(-(x * x + y * y) / 4.5) / total;
        builder.append("color+=sample(clamp(tc+blurStep*vec2(")
            .append(x).append(".0,").append(y)
            .append(".0),vec2(0.0),vec2(1.0)))*")
            .append(weight).append(";\n");
      }
    }
    builder.append("gl_FragColor=color;}\n");
    return builder.toString();
  }

  public NativeVideoBlurDrawer() {
    this(new Callbacks());
  }

  /**
   * owner can only be set after super returns, because the callbacks object must exist before this
   * does; onPrepareShader runs only while drawing, after construction.
   */
  private NativeVideoBlurDrawer(final Callbacks callbacks) {
    super(fragment(), callbacks);
    callbacks.owner = this;
  }

  private static final class Callbacks implements ShaderCallbacks {
    NativeVideoBlurDrawer owner;

    @Override
    public void onNewShader(GlShader shader) {}

    @Override
    public void onPrepareShader(
        GlShader shader, float[] texMatrix, int frameWidth, int frameHeight,
        int viewportWidth, int viewportHeight) {
      final float radius = owner.radius;
      // Dividing by 3 puts the outermost tap (offset 3) at radius pixels. For example, radius 6
      // with an identity texMatrix and a 600-pixel-wide viewport gives an x step of 2/600, so tap
      // 3 lands 6 pixels out; Math.max(1, …) avoids dividing by a zero viewport.
      final float directional = radius / 3.0f;
      GLES20.glUniform2f(
          shader.getUniformLocation("blurStep"),
          directional * (Math.abs(texMatrix[0]) / Math.max(1, viewportWidth)
              + Math.abs(texMatrix[4]) / Math.max(1, viewportHeight)),
          directional * (Math.abs(texMatrix[1]) / Math.max(1, viewportWidth)
              + Math.abs(texMatrix[5]) / Math.max(1, viewportHeight)));
    }
  }
}
