// Stand-in for WebRTC's org.webrtc.HardwareVideoDecoderFactory: the hardware decoders that
// android.media.MediaCodecList reports (see HardwareVideoEncoderFactory).
package org.webrtc;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
  /**
   * Ignores the EGL context that WebRTC's factory uses for texture output.
   */
  public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {}

  @Override public VideoDecoder createDecoder(VideoCodecInfo codecType) {
    String name = HardwareVideoEncoderFactory.hardware(false, codecType.name);
    return name == null ? null : new HardwareVideoEncoderFactory.Codec(name, true);
  }

  @Override public VideoCodecInfo[] getSupportedCodecs() { return HardwareVideoEncoderFactory.supported(false, false); }
}
