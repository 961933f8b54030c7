// Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper: a handler thread that runs posted work
// and a SurfaceTexture. No GL texture is attached, so no frame reaches the listener by itself.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
  private volatile VideoSink listener;
  private volatile int textureWidth;
  private volatile int textureHeight;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /**
   * Ignores sharedContext, which WebRTC's create uses for its EGL context.
   */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void startListening(VideoSink listener) {
    if (this.listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
    this.listener = listener;
  }

  public void stopListening() { listener = null; }

  public void setTextureSize(int textureWidth, int textureHeight) {
    if (textureWidth <= 0 || textureHeight <= 0) throw new IllegalArgumentException("Texture size must be positive");
    this.textureWidth = textureWidth;
    this.textureHeight = textureHeight;
    surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
  }

  public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }
  public Handler getHandler() { return handler; }

  /**
   * Only queues the release; WebRTC's dispose runs it at the front of the queue and waits.
   */
  public void dispose() {
    handler.post(() -> {
      listener = null;
      surfaceTexture.release();
      thread.quit();
    });
  }
}
