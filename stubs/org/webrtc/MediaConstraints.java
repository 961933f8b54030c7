// Stand-in for WebRTC's org.webrtc.MediaConstraints (kept, never interpreted: Unified Plan ignores
// the offer-to-receive keys and the stand-in processes no audio).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    final String key;
    final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();
}
