// Stand-in for WebRTC's org.webrtc.ScreenCapturerAndroid: no MediaProjection is started, so no
// frames come; start and stop reach the observer, and frames the helper delivers are passed on.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private SurfaceTextureHelper surfaceTextureHelper;
  private CapturerObserver capturerObserver;
  private boolean isDisposed;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  private void checkNotDisposed() {
    if (isDisposed) throw new RuntimeException("capturer is disposed.");
  }

  /**
   * The context is not kept in this stub, while WebRTC uses it to reach the
   * MediaProjectionManager.
   */
  @Override public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    checkNotDisposed();
    if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
    if (surfaceTextureHelper == null) throw new RuntimeException("surfaceTextureHelper not set.");
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.capturerObserver = capturerObserver;
  }

  @Override public synchronized void startCapture(int width, int height, int ignoredFramerate) {
    checkNotDisposed();
    surfaceTextureHelper.setTextureSize(width, height);
    capturerObserver.onCapturerStarted(true);
    surfaceTextureHelper.startListening(this);
  }

  /** As in WebRTC, the projection callback is unregistered first, so onStop is not called here. */
  @Override public synchronized void stopCapture() {
    checkNotDisposed();
    surfaceTextureHelper.stopListening();
    capturerObserver.onCapturerStopped();
  }

  /**
   * Only the texture size changes here, while WebRTC also recreates its virtual display at the new
   * size.
   */
  @Override public synchronized void changeCaptureFormat(int width, int height, int ignoredFramerate) {
    checkNotDisposed();
    surfaceTextureHelper.setTextureSize(width, height);
  }

  @Override public synchronized void dispose() { isDisposed = true; }
  @Override public boolean isScreencast() { return true; }
  @Override public void onFrame(VideoFrame frame) { capturerObserver.onFrameCaptured(frame); }
}
