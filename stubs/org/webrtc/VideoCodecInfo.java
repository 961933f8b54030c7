// Stand-in for WebRTC's org.webrtc.VideoCodecInfo.
package org.webrtc;

import java.util.List;
import java.util.Map;

/**
 * Compared by identity; WebRTC's class compares name and params.
 */
public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;
  public final List<String> scalabilityModes;

  public VideoCodecInfo(String name, Map<String, String> params, List<String> scalabilityModes) {
    this.name = name;
    this.params = params;
    this.scalabilityModes = scalabilityModes;
  }
}
