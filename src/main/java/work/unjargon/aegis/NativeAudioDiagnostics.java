/*
 * Collects audio diagnostics and returns them as one JSON snapshot. It records capture state
 * transitions, capture buffer counts and the last capture time, plus the playback state, buffer
 * counts and the peak sample level of the latest buffer. Every mutator and snapshot() lock the
 * instance, so a snapshot sees counters that agree with each other.
 */
package work.unjargon.aegis;

import android.os.SystemClock;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAudioDiagnostics {
  static volatile boolean captureProbeEnabled;

  static volatile boolean playbackProbeEnabled;

  private final ArrayDeque<JSONObject> transitions = new ArrayDeque<>();
  private String state = "idle";
  private long captureBuffers;
  private long lastCaptureAt;
  private String playbackState = "idle";
  private long playbackBuffers;
  private long nonzeroPlaybackBuffers;
  private int playbackPeak;

  synchronized void playback(String state) {
    playbackState = state;
  }

  synchronized void playbackSamples(byte[] data) {
    // Reads the buffer as little-endian 16-bit samples and keeps the largest magnitude. For
    // example, bytes 0x00,0x80 form (short)0x8000 = -32768, which is widened to int before
    // Math.abs and gives 32768. A trailing odd byte is skipped, and an empty buffer still counts
    // as a buffer with peak 0.
    int peak = 0;
    for (int index = 0; index + 1 < data.length; index += 2) {
      peak =
        Math.max(
          peak,
          Math.abs(
            (short) (
              (
                (data[index] & 0xff) |
                (data[index + 1] << 8)
              )
            )
          )
        );
    }
    playbackBuffers += 1L;
    if (peak > 0) nonzeroPlaybackBuffers += 1L;
    // Holds the latest buffer's peak, not a running maximum.
    playbackPeak = peak;
  }

  synchronized void captured() {
    captureBuffers += 1L;
    lastCaptureAt = SystemClock.elapsedRealtime();
  }

  synchronized void record(String next) {
    state = next;
    try {
      // Keeps only the 16 newest transitions by dropping the oldest first. If JSON building fails,
      // state is already updated and only the history entry is lost.
      if (transitions.size() == 16) transitions.removeFirst();
      transitions.addLast(new JSONObject()
        .put("at", SystemClock.elapsedRealtime())
        .put("state", next));
    } catch (Exception ignored) {
    }
  }

  synchronized JSONObject snapshot() {
    try {
      return new JSONObject()
        .put("at", SystemClock.elapsedRealtime())
        .put("state", state)
        .put("captureBuffers", captureBuffers)
        .put("lastCaptureAt", lastCaptureAt)
        .put("transitions", new JSONArray(transitions))
        .put("playback", new JSONObject()
          .put("state", playbackState)
          .put("probe", playbackProbeEnabled)
          .put("buffers", playbackBuffers)
          .put("nonzeroBuffers", nonzeroPlaybackBuffers)
          .put("peak", playbackPeak));
    } catch (Exception failure) {
      // Wraps the checked JSON failure so callers get an unchecked exception.
      throw new IllegalStateException("native-audio-diagnostics", failure);
    }
  }
}
