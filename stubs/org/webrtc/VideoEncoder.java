// Stand-in for WebRTC's org.webrtc.VideoEncoder and the nested types the project passes through.
package org.webrtc;

public interface VideoEncoder {
  class Settings {
    public final int numberOfCores;
    public final int width;
    public final int height;
    public final int startBitrate;
    public final int maxFramerate;
    public final int numberOfSimulcastStreams;
    public final boolean automaticResizeOn;
    public final Capabilities capabilities;

    public Settings(int numberOfCores, int width, int height, int startBitrate, int maxFramerate,
        int numberOfSimulcastStreams, boolean automaticResizeOn, Capabilities capabilities) {
      this.numberOfCores = numberOfCores;
      this.width = width;
      this.height = height;
      this.startBitrate = startBitrate;
      this.maxFramerate = maxFramerate;
      this.numberOfSimulcastStreams = numberOfSimulcastStreams;
      this.automaticResizeOn = automaticResizeOn;
      this.capabilities = capabilities;
    }
  }

  class Capabilities {
    public final boolean lossNotification;

    public Capabilities(boolean lossNotification) { this.lossNotification = lossNotification; }
  }

  /**
   * Empty here; WebRTC's EncodeInfo carries the frame types to encode.
   */
  class EncodeInfo {}
  class BitrateAllocation {}
  class RateControlParameters {}
  class ResolutionBitrateLimits {}

  class ScalingSettings {
    public static final ScalingSettings OFF = new ScalingSettings();
  }

  class EncoderInfo {
    public final int requestedResolutionAlignment;
    public final boolean applyAlignmentToAllSimulcastLayers;

    public EncoderInfo(int requestedResolutionAlignment, boolean applyAlignmentToAllSimulcastLayers) {
      this.requestedResolutionAlignment = requestedResolutionAlignment;
      this.applyAlignmentToAllSimulcastLayers = applyAlignmentToAllSimulcastLayers;
    }
  }

  /**
   * Empty here; WebRTC's Callback declares onEncodedFrame for encoder output.
   */
  interface Callback {}

  default long createNative(long webrtcEnvRef) { return 0; }
  default boolean isHardwareEncoder() { return true; }
  VideoCodecStatus initEncode(Settings settings, Callback encodeCallback);
  VideoCodecStatus release();
  VideoCodecStatus encode(VideoFrame frame, EncodeInfo info);
  VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);
  /**
   * Returns OK without calling setRateAllocation, which WebRTC's default forwards the rates to.
   */
  default VideoCodecStatus setRates(RateControlParameters rcParameters) { return VideoCodecStatus.OK; }
  ScalingSettings getScalingSettings();
  default ResolutionBitrateLimits[] getResolutionBitrateLimits() { return new ResolutionBitrateLimits[0]; }
  String getImplementationName();
  default EncoderInfo getEncoderInfo() { return new EncoderInfo(1, false); }
}
