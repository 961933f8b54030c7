// Stand-in for WebRTC's org.webrtc.HardwareVideoEncoderFactory: lists the hardware encoders that
// android.media.MediaCodecList reports and hands out encoders named after them, which take frames
// and produce nothing. Also holds the codec tables the other stand-in factories share.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  private static final String[][] TYPES = {
      {"VP8", "video/x-vnd.on2.vp8"}, {"VP9", "video/x-vnd.on2.vp9"}, {"H264", "video/avc"},
      {"H265", "video/hevc"}, {"AV1", "video/av01"}};
  static final String[] SOFTWARE = {"VP8", "VP9", "AV1"};

  /**
   * Both flags are ignored: WebRTC's factory can add an H264 High profile entry when the last flag
   * is set, and no such entry appears here.
   */
  public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

  @Override public VideoEncoder createEncoder(VideoCodecInfo input) {
    String name = hardware(true, input.name);
    return name == null ? null : new Codec(name, true);
  }

  @Override public VideoCodecInfo[] getSupportedCodecs() { return supported(true, false); }

  /** The MediaCodec name of a hardware encoder or decoder for a WebRTC codec name, or null. */
  static String hardware(boolean encoder, String codec) {
    for (String[] type : TYPES) {
      if (!type[0].equalsIgnoreCase(codec)) continue;
      for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
        // Any codec judged hardware qualifies here, while WebRTC's factory also checks the codec
        // name against vendor prefixes and SDK levels before using it.
        if (info.isEncoder() != encoder || !isHardware(info)) continue;
        for (String mime : info.getSupportedTypes()) if (mime.equalsIgnoreCase(type[1])) return info.getName();
      }
    }
    return null;
  }

  private static boolean isHardware(MediaCodecInfo info) {
    if (Build.VERSION.SDK_INT >= 29) return info.isHardwareAccelerated();
    String name = info.getName();
    return !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
  }

  /** Software codecs (when asked) first, then hardware ones not already listed. */
  static VideoCodecInfo[] supported(boolean encoder, boolean software) {
    List<String> names = new ArrayList<>();
    if (software) names.addAll(Arrays.asList(SOFTWARE));
    for (String[] type : TYPES) if (!names.contains(type[0]) && hardware(encoder, type[0]) != null) names.add(type[0]);
    List<VideoCodecInfo> result = new ArrayList<>();
    for (String name : names) result.add(new VideoCodecInfo(name, parameters(name), Collections.emptyList()));
    return result.toArray(new VideoCodecInfo[0]);
  }

  static Map<String, String> parameters(String name) {
    Map<String, String> parameters = new HashMap<>();
    if (name.equals("H264")) {
      parameters.put("level-asymmetry-allowed", "1");
      parameters.put("packetization-mode", "1");
      parameters.put("profile-level-id", "42e01f");
    } else if (name.equals("VP9")) parameters.put("profile-id", "0");
    return parameters;
  }

  /** An encoder or decoder that accepts everything and outputs nothing. */
  static final class Codec implements VideoEncoder, VideoDecoder {
    private final String implementation;
    private final boolean hardware;

    Codec(String implementation, boolean hardware) {
      this.implementation = implementation;
      this.hardware = hardware;
    }

    @Override public boolean isHardwareEncoder() { return hardware; }
    @Override public VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) { return VideoCodecStatus.OK; }
    @Override public VideoCodecStatus release() { return VideoCodecStatus.OK; }
    @Override public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) { return VideoCodecStatus.NO_OUTPUT; }
    @Override public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) { return VideoCodecStatus.OK; }
    @Override public ScalingSettings getScalingSettings() { return ScalingSettings.OFF; }
    @Override public String getImplementationName() { return implementation; }
  }
}
