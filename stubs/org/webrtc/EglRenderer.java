// Stand-in for WebRTC's org.webrtc.EglRenderer: a render thread that "renders" each frame while an
// output surface is attached, by telling the render listeners; nothing is drawn.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import java.util.concurrent.CopyOnWriteArrayList;

public class EglRenderer implements VideoSink {
  public interface RenderListener {
    void onRender(long timestampNs);
  }

  private final String name;
  private final CopyOnWriteArrayList<RenderListener> renderListeners = new CopyOnWriteArrayList<>();
  private final Object handlerLock = new Object();
  private HandlerThread renderThread;
  private Handler renderThreadHandler;
  private Object surface;
  private boolean mirror;
  private float layoutAspectRatio;

  public EglRenderer(String name) { this.name = name; }

  /**
   * The shared context, config attributes and drawer are ignored: no EGL context is made and no
   * drawer is ever called, unlike WebRTC's renderer.
   */
  public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    synchronized (handlerLock) {
      if (renderThreadHandler != null) throw new IllegalStateException(name + "Already initialized");
      renderThread = new HandlerThread(name + "EglRenderer");
      renderThread.start();
      renderThreadHandler = new Handler(renderThread.getLooper());
    }
  }

  public void createEglSurface(SurfaceTexture surfaceTexture) {
    synchronized (handlerLock) {
      if (renderThreadHandler != null) renderThreadHandler.post(() -> surface = surfaceTexture);
    }
  }

  public void releaseEglSurface(Runnable completionCallback) {
    synchronized (handlerLock) {
      if (renderThreadHandler != null) {
        renderThreadHandler.post(() -> {
          surface = null;
          completionCallback.run();
        });
        return;
      }
    }
    completionCallback.run();
  }

  public void release() {
    synchronized (handlerLock) {
      if (renderThreadHandler == null) return;
      HandlerThread thread = renderThread;
      renderThreadHandler.post(() -> {
        surface = null;
        thread.quit();
      });
      renderThreadHandler = null;
      renderThread = null;
    }
  }

  public void addRenderListener(RenderListener listener) { renderListeners.add(listener); }
  public void setMirror(boolean mirror) { this.mirror = mirror; }
  public void setLayoutAspectRatio(float layoutAspectRatio) { this.layoutAspectRatio = layoutAspectRatio; }

  /**
   * Queues every frame on the render thread, where WebRTC's renderer keeps only the newest pending
   * frame and drops older ones.
   */
  @Override public void onFrame(VideoFrame frame) {
    synchronized (handlerLock) {
      if (renderThreadHandler == null) return;
      frame.retain();
      renderThreadHandler.post(() -> {
        try {
          if (surface != null) for (RenderListener listener : renderListeners) listener.onRender(frame.getTimestampNs());
        } finally {
          frame.release();
        }
      });
    }
  }
}
