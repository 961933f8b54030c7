/*
 * Captures the screen through a MediaProjection into a WebRTC screencast source and track, scaled
 * so the longer side is at most 1600 pixels and both sides are even. Every captured frame passes
 * through a wrapper observer that, while the screen counts as locked, sends a reused black I420
 * frame instead of the real one. A broadcast receiver for screen off, screen on and user present
 * refreshes the lock state, which starts as locked. Call start after construction; stopCapture and
 * dispose each act only once.
 */
package work.unjargon.aegis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

final class NativeScreenCapture {
  static final int FPS = 24;
  final int width; final int height;
  private final Context context;
  private ScreenCapturerAndroid capturer;
  private SurfaceTextureHelper helper;
  private VideoSource source;
  private CapturerObserver observer;
  private VideoTrack track;
  private boolean started;
  /**
   * Also lets the projection callback tell a local stop from an external one, so revoked runs only
   * for the latter.
   */
  private final AtomicBoolean stopped = new AtomicBoolean();
  private final AtomicBoolean disposed = new AtomicBoolean();
  private JavaI420Buffer black;
  private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context receiverContext, Intent intent) {
      setScreenLocked(CallForegroundService.systemScreenLocked(receiverContext));
    }
  };
  private boolean screenReceiverRegistered;
  /**
   * Starts true so no real frame is forwarded before the first lock check.
   */
  private boolean screenLocked = true;
  NativeScreenCapture(Context appContext, NativeRtcEngine engine, String trackId,
      Intent projection, Runnable revoked) {
    context = appContext.getApplicationContext();
    DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
    // Example: a 1080x2400 display gives scale 1600/2400, about 0.667, so 720x1600; the inner max
    // guards against dividing by a zero size.
    float scale = Math.min(1.0f, 1600.0f / Math.max(2,
        Math.max(metrics.widthPixels, metrics.heightPixels)));
    width = even(metrics.widthPixels * scale); height = even(metrics.heightPixels * scale);
    // If any step fails, release whatever was already created before rethrowing.
    try {
      capturer = new ScreenCapturerAndroid(projection, new MediaProjection.Callback() {
        @Override public void onStop() { if (!stopped.get()) revoked.run(); }
      });
      helper = SurfaceTextureHelper.create("AegisScreenCapture", engine.eglContext());
      source = engine.peerConnectionFactory().createVideoSource(true);
      source.setIsScreencast(true); observer = source.getCapturerObserver();
      capturer.initialize(helper, appContext.getApplicationContext(), new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {
          // started lets setScreenLocked emit a black frame only while capture is running.
          synchronized (NativeScreenCapture.this) { started = success; observer.onCapturerStarted(success); }
        }
        @Override public void onCapturerStopped() {
          synchronized (NativeScreenCapture.this) { started = false; observer.onCapturerStopped(); }
        }
        @Override public void onFrameCaptured(VideoFrame frame) {
          synchronized (NativeScreenCapture.this) {
            // Frames arriving after dispose are dropped.
            if (disposed.get()) return;
            if (screenLocked) emitBlack(frame.getTimestampNs()); else observer.onFrameCaptured(frame);
          }
        }
      });
      track = engine.peerConnectionFactory().createVideoTrack(trackId, source); track.setEnabled(true);
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_OFF); filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_USER_PRESENT);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 a runtime receiver must be registered with an explicit export flag.
        this.context.registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
      } else {
        this.context.registerReceiver(screenReceiver, filter);
      }
      screenReceiverRegistered = true;
      setScreenLocked(CallForegroundService.systemScreenLocked(this.context));
    } catch (RuntimeException error) {
      try {
        // dispose checks each field for null, since construction may have failed partway.
        dispose();
      } catch (RuntimeException cleanup) {
        error.addSuppressed(cleanup);
      }
      throw error;
    }
  }
  /**
   * Rounds, raises to at least 2, then clears the low bit: 721.4 becomes 720, 1.2 becomes 2.
   */
  private static int even(float value) { int result = Math.max(2, Math.round(value)); return result - (result & 1); }
  VideoTrack track() { return track; }
  VideoSource source() { return source; }
  synchronized void setScreenLocked(boolean locked) {
    // A false argument is overridden while the system still reports the screen locked, so one
    // unlock event alone cannot expose content.
    screenLocked = locked || CallForegroundService.systemScreenLocked(context);
    // Sends a black frame at once on locking instead of waiting for the next captured frame.
    if (screenLocked && started && !disposed.get()) emitBlack(System.nanoTime());
  }
  private void emitBlack(long timestampNs) {
    if (black == null) {
      // Allocated once and reused; Y 16 with U and V 128 is black in limited-range I420.
      black = JavaI420Buffer.allocate(width, height); fill(black.getDataY(), (byte) 16);
      fill(black.getDataU(), (byte) 128); fill(black.getDataV(), (byte) 128);
    }
    // retain balances the frame's release, so the cached buffer stays valid for later emissions.
    black.retain(); VideoFrame frame = new VideoFrame(black, 0, timestampNs);
    try { observer.onFrameCaptured(frame); } finally { frame.release(); }
  }
  private static void fill(ByteBuffer buffer, byte value) {
    while (buffer.hasRemaining()) buffer.put(value);
    ((Buffer) buffer).rewind();
  }
  void start() { capturer.startCapture(width, height, FPS); }
  void stopCapture() {
    if (stopped.compareAndSet(false, true) && capturer != null) capturer.stopCapture();
  }
  void dispose() {
    if (!disposed.compareAndSet(false, true)) return;
    if (screenReceiverRegistered) {
      screenReceiverRegistered = false; context.unregisterReceiver(screenReceiver);
    }
    // Nested finally blocks make every later release run even if an earlier one throws.
    try { stopCapture(); } finally {
      try { if (track != null) track.dispose(); }
      finally {
        try { if (source != null) source.dispose(); }
        finally {
          try { if (capturer != null) capturer.dispose(); }
          finally {
            try { if (helper != null) helper.dispose(); }
            finally {
              // Freed under the instance lock so it cannot race with emitBlack inside a capture
              // callback.
              synchronized (this) { if (black != null) { black.release(); black = null; } }
            }
          }
        }
      }
    }
  }
}
