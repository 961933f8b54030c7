/*
 * Builds hardware HEVC evidence once and uses it both to shape codec negotiation and to answer
 * capability queries. On API 29+, the constructor asks the WebRTC hardware factories for an H265
 * encoder and decoder and finds their MediaCodec entries. From each entry's highest main-profile
 * level it builds an Endpoint holding fixed H265 fmtp parameters. The wrapped factories advertise
 * those parameters and refuse H265 requests above the level, while query answers a JSON request
 * from the same Endpoint. A null Endpoint leaves H265 to the fallback factory unchanged.
 */
package work.unjargon.aegis;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

final class NativeCodecEvidence {
  private final HardwareVideoEncoderFactory hardwareEncoder;
  private final HardwareVideoDecoderFactory hardwareDecoder;
  private final Endpoint encode;
  private final Endpoint decode;

  NativeCodecEvidence(
    HardwareVideoEncoderFactory hardwareEncoder,
    HardwareVideoDecoderFactory hardwareDecoder
  ) {
    this.hardwareEncoder = hardwareEncoder;
    this.hardwareDecoder = hardwareDecoder;
    Endpoint discoveredEncode = null;
    Endpoint discoveredDecode = null;
    // Required because isHardwareAccelerated and performance points need API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        final VideoCodecInfo h265 = new VideoCodecInfo("H265", Collections.emptyMap(), Collections.emptyList());
        final VideoEncoder encoder = hardwareEncoder.createEncoder(h265);
        final VideoDecoder decoder = hardwareDecoder.createDecoder(h265);
        // A null encoder gives an empty name, which matches no codec, so endpoint returns null.
        discoveredEncode = endpoint(encoder == null ? "" : encoder.getImplementationName(), true);
        discoveredDecode = endpoint(decoder == null ? "" : decoder.getImplementationName(), false);
      } catch (RuntimeException exception) {
        Log.w("AegisCodec", "SDK HEVC discovery unavailable", exception);
      }
    }
    encode = discoveredEncode;
    decode = discoveredDecode;
  }

  /**
   * The first codec whose name, direction and hardware flag all match decides the result. If none
   * of its main-profile levels maps to a level-id, or it lacks HEVC capabilities, the result is
   * null.
   */
  private static Endpoint endpoint(String implementation, boolean encoder) {
    try {
      for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
        if (!info.getName().equals(implementation) || info.isEncoder() != encoder ||
          !info.isHardwareAccelerated()) continue;
        final MediaCodecInfo.CodecCapabilities capabilities =
          info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
        int best = 0;
        for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
          if (level.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain)
            best = Math.max(best, mainTierLevel(level.level));
        }
        return best == 0 ? null : new Endpoint(implementation, capabilities, best);
      }
    } catch (RuntimeException exception) {
      Log.w("AegisCodec", "Hardware HEVC evidence unavailable", exception);
    }
    return null;
  }

  // Maps a MediaCodec HEVC level flag (main or high tier) to its SDP level-id.
  static int mainTierLevel(int code) {
    final int[] levels = {
      30, 60, 63, 90, 93, 120, 123,
      150, 153, 156, 180, 183, 186
    };
    for (int index = 0; index < levels.length; index++) {
      // Each index owns two flag bits, main tier at 2*index and high tier at 2*index+1. For
      // example, code 8 is 1<<3, index 1, giving 60. A code matching no single bit gives 0.
      if (code == 1 << (2 * index) || code == 1 << (2 * index + 1)) return levels[index];
    }
    return 0;
  }

  /**
   * Keeps order and non-H265 entries as they are. Each H265 entry takes the endpoint's parameters
   * but keeps its scalability modes.
   */
  private VideoCodecInfo[] formats(VideoCodecInfo[] inherited, Endpoint endpoint) {
    final List<VideoCodecInfo> result = new ArrayList<>();
    for (VideoCodecInfo info : inherited) {
      if (!"H265".equalsIgnoreCase(info.name)) { result.add(info); continue; }
      result.add(endpoint == null ? info :
        new VideoCodecInfo("H265", endpoint.parameters, info.scalabilityModes));
    }
    return result.toArray(new VideoCodecInfo[0]);
  }

  VideoEncoderFactory encoderFactory(VideoEncoderFactory fallback) {
    return new VideoEncoderFactory() {
      @Override public VideoCodecInfo[] getSupportedCodecs() {
        return formats(fallback.getSupportedCodecs(), encode);
      }

      @Override public VideoEncoder createEncoder(VideoCodecInfo info) {
        // An H265 request that does not fit returns null and does not fall through to the fallback
        // factory. Every other encoder is wrapped by AlignedVideoEncoder.
        if (encode != null && "H265".equalsIgnoreCase(info.name)) {
          return accepts(encode, info) ? AlignedVideoEncoder.wrap(hardwareEncoder.createEncoder(info)) : null;
        }
        return AlignedVideoEncoder.wrap(fallback.createEncoder(info));
      }
    };
  }

  VideoDecoderFactory decoderFactory(VideoDecoderFactory fallback) {
    return new VideoDecoderFactory() {
      @Override public VideoCodecInfo[] getSupportedCodecs() {
        return formats(fallback.getSupportedCodecs(), decode);
      }

      @Override public VideoDecoder createDecoder(VideoCodecInfo info) {
        if (decode != null && "H265".equalsIgnoreCase(info.name)) {
          return accepts(decode, info) ? hardwareDecoder.createDecoder(info) : null;
        }
        return fallback.createDecoder(info);
      }
    };
  }

  private static boolean accepts(Endpoint endpoint, VideoCodecInfo requested) {
    return acceptsMainTier(requested.params,
      Integer.parseInt(endpoint.parameters.get("level-id")));
  }

  /**
   * Missing keys default to profile 1, tier 0, level 93 and SRST. For example, {} with maximum 120
   * passes, {level-id=120} with maximum 93 fails, and a non-numeric level fails through the catch.
   */
  static boolean acceptsMainTier(Map<String, String> parameters, int maximumLevel) {
    try {
      final int[] levels = {30, 60, 63, 90, 93, 120, 123, 150, 153, 156, 180, 183, 186};
      final int level = Integer.parseInt(parameters.getOrDefault("level-id", "93"));
      boolean supported = false;
      for (int candidate : levels) supported |= level == candidate;
      return "1".equals(parameters.getOrDefault("profile-id", "1")) &&
        "0".equals(parameters.getOrDefault("tier-flag", "0")) &&
        "SRST".equals(parameters.getOrDefault("tx-mode", "SRST")) &&
        supported && level <= maximumLevel;
    } catch (RuntimeException ignored) { return false; }
  }

  /**
   * Malformed JSON, an unknown type or out-of-range config throws IllegalArgumentException. No
   * endpoint, a mime other than video/H265, or an fmtp mismatch returns an empty object, and those
   * checks come before config is read.
   */
  JSONObject query(JSONObject request) {
    final JSONObject result = new JSONObject();
    try {
      final JSONObject codec = request.getJSONObject("codec");
      final JSONObject config = request.getJSONObject("config");
      final String type = request.getString("type");
      if (!type.equals("encode") && !type.equals("decode")) throw new IllegalArgumentException("codec-direction");
      final Endpoint endpoint = type.equals("encode") ? encode : decode;
      if (endpoint == null || !"video/H265".equalsIgnoreCase(codec.optString("mimeType"))) return result;

      final Map<String, String> parameters = new HashMap<>();
      // Items are split on ';' and trimmed, then split at the first '='. Items without '=' are
      // dropped, and a repeated key keeps its last value. The map must equal the endpoint's four
      // entries exactly, so "level-id=093" does not match.
      for (String item : codec.optString("sdpFmtpLine").split(";")) {
        final String[] pair = item.trim().split("=", 2);
        if (pair.length == 2) parameters.put(pair[0], pair[1]);
      }
      if (!endpoint.parameters.equals(parameters)) return result;

      final int width = config.getInt("width");
      final int height = config.getInt("height");
      // Framerate is rounded up, for example 29.97 becomes 30.
      final int fps = (int) Math.ceil(config.getDouble("framerate"));
      final int bitrate = config.getInt("bitrate");
      if (width < 160 || width > 3840 || height < 120 || height > 3840 ||
        fps < 1 || fps > 120 || bitrate < 64_000 || bitrate > 25_000_000) {
        throw new IllegalArgumentException("codec-configuration");
      }
      final MediaCodecInfo.VideoCapabilities capabilities = endpoint.capabilities.getVideoCapabilities();
      final boolean supported = capabilities.areSizeAndRateSupported(width, height, fps) &&
        capabilities.getBitrateRange().contains(bitrate);
      final List<MediaCodecInfo.VideoCapabilities.PerformancePoint> points =
        capabilities.getSupportedPerformancePoints();
      boolean smooth = false;
      if (points != null) {
        for (MediaCodecInfo.VideoCapabilities.PerformancePoint point : points) {
          smooth |= point.covers(new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, fps));
        }
      }
      // smooth is null when the codec lists no performance points. Otherwise it is true only if
      // the request is supported and some point covers width, height and fps.
      result
        .put("supported", supported)
        .put("powerEfficient", supported)
        .put("smooth", points == null ? JSONObject.NULL : supported && smooth)
        .put("implementation", endpoint.name)
        .put("evidence", "android-hardware-performance-points");
      return result;
    } catch (JSONException exception) {
      throw new IllegalArgumentException("codec-evidence-request", exception);
    }
  }

  /**
   * Parameters are held in a sorted, unmodifiable map. query compares it by map equality, so key
   * order in the fmtp line does not matter.
   */
  private static final class Endpoint {
    final String name;
    final MediaCodecInfo.CodecCapabilities capabilities;
    final Map<String, String> parameters;

    Endpoint(
      String name,
      MediaCodecInfo.CodecCapabilities capabilities,
      int mainTierLevel
    ) {
      this.name = name;
      this.capabilities = capabilities;
      final TreeMap<String, String> values = new TreeMap<>();
      values.put("profile-id", "1");
      values.put("tier-flag", "0");
      values.put("level-id", String.valueOf(mainTierLevel));
      values.put("tx-mode", "SRST");
      parameters = Collections.unmodifiableMap(values);
    }
  }
}
