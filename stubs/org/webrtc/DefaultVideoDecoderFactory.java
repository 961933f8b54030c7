// Stand-in for WebRTC's org.webrtc.DefaultVideoDecoderFactory: the software codecs (VP8, VP9,
// AV1) plus the hardware ones, hardware preferred (see HardwareVideoEncoderFactory).
package org.webrtc;

import java.util.Arrays;
import java.util.Locale;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  private final HardwareVideoDecoderFactory hardware;

  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    hardware = new HardwareVideoDecoderFactory(eglContext);
  }

  @Override public VideoDecoder createDecoder(VideoCodecInfo codecType) {
    VideoDecoder decoder = hardware.createDecoder(codecType);
    // Returns the hardware decoder alone, where WebRTC's factory wraps both in a
    // VideoDecoderFallback when a software one also exists.
    if (decoder != null) return decoder;
    String name = codecType.name.toUpperCase(Locale.ROOT);
    if (!Arrays.asList(HardwareVideoEncoderFactory.SOFTWARE).contains(name)) return null;
    return new HardwareVideoEncoderFactory.Codec(name.equals("AV1") ? "dav1d" : "libvpx", false);
  }

  @Override public VideoCodecInfo[] getSupportedCodecs() { return HardwareVideoEncoderFactory.supported(false, true); }
}
