// Stand-in for WebRTC's org.webrtc.RtpParameters.
package org.webrtc;

import java.util.List;
import java.util.Map;

/**
 * Unlike WebRTC's class, this one has no transaction id, RTCP parameters or header extensions.
 */
public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  /**
   * These encodings carry no rid or ssrc, unlike WebRTC's.
   */
  public static class Encoding {
    public boolean active = true;
    public double bitratePriority = 1.0;
    public int networkPriority = 1;
    public Integer maxBitrateBps;
    public Integer minBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;

    Encoding() {}

    Encoding copy() {
      Encoding copy = new Encoding();
      copy.active = active;
      copy.bitratePriority = bitratePriority;
      copy.networkPriority = networkPriority;
      copy.maxBitrateBps = maxBitrateBps;
      copy.minBitrateBps = minBitrateBps;
      copy.maxFramerate = maxFramerate;
      copy.scaleResolutionDownBy = scaleResolutionDownBy;
      return copy;
    }
  }

  public static class Codec {
    public int payloadType;
    public String name;
    MediaStreamTrack.MediaType kind;
    public Integer clockRate;
    public Integer numChannels;
    public Map<String, String> parameters;

    Codec(int payloadType, String name, MediaStreamTrack.MediaType kind, Integer clockRate,
        Integer numChannels, Map<String, String> parameters) {
      this.payloadType = payloadType;
      this.name = name;
      this.kind = kind;
      this.clockRate = clockRate;
      this.numChannels = numChannels;
      this.parameters = parameters;
    }
  }

  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings;
  public final List<Codec> codecs;

  RtpParameters(DegradationPreference degradationPreference, List<Encoding> encodings, List<Codec> codecs) {
    this.degradationPreference = degradationPreference;
    this.encodings = encodings;
    this.codecs = codecs;
  }
}
