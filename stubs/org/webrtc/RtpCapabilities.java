// Stand-in for WebRTC's org.webrtc.RtpCapabilities.
package org.webrtc;

import java.util.List;
import java.util.Map;

public class RtpCapabilities {
  public static class CodecCapability {
    public int preferredPayloadType;
    public String name;
    public MediaStreamTrack.MediaType kind;
    public Integer clockRate;
    public Integer numChannels;
    public Map<String, String> parameters;
    public String mimeType;

    public CodecCapability() {}
  }

  /**
   * This stub has no header extension list, unlike WebRTC's class.
   */
  public List<CodecCapability> codecs;

  RtpCapabilities(List<CodecCapability> codecs) { this.codecs = codecs; }
}
