// Stand-in for WebRTC's org.webrtc.DefaultVideoEncoderFactory: the software codecs (VP8, VP9,
// AV1) plus the hardware ones, hardware preferred (see HardwareVideoEncoderFactory).
package org.webrtc;

import java.util.Arrays;
import java.util.Locale;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private final HardwareVideoEncoderFactory hardware;

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    hardware = new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
  }

  @Override public VideoEncoder createEncoder(VideoCodecInfo info) {
    VideoEncoder encoder = hardware.createEncoder(info);
    // Returns the hardware encoder alone, where WebRTC's factory wraps both in a
    // VideoEncoderFallback when a software one also exists.
    if (encoder != null) return encoder;
    String name = info.name.toUpperCase(Locale.ROOT);
    if (!Arrays.asList(HardwareVideoEncoderFactory.SOFTWARE).contains(name)) return null;
    return new HardwareVideoEncoderFactory.Codec(name.equals("AV1") ? "libaom" : "libvpx", false);
  }

  @Override public VideoCodecInfo[] getSupportedCodecs() { return HardwareVideoEncoderFactory.supported(true, true); }
}
