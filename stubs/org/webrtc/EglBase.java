// Stand-in for WebRTC's org.webrtc.EglBase. No EGL display is opened; the context is an opaque
// token handed back to factories, helpers and renderers.
package org.webrtc;

public interface EglBase {
  interface Context {}

  int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3038};

  static EglBase create() {
    Context context = new Context() {};
    return new EglBase() {
      @Override public Context getEglBaseContext() { return context; }
      @Override public void release() {}
    };
  }

  Context getEglBaseContext();
  void release();
}
