// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory: makes the stand-in peers, sources and
// tracks; RTP capabilities come from the video codec factories it was built with (the software
// codecs when none was given) and a fixed audio set. It tells a stand-in JavaAudioDeviceModule
// whether any of its connected peers sends or receives audio.
package org.webrtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    private InitializationOptions() {}

    /**
     * The application context is dropped in this stub, whereas WebRTC's options keep it and
     * initialize uses it.
     */
    public static Builder builder(Context applicationContext) { return new Builder(); }

    public static class Builder {
      private Builder() {}

      /**
       * The tracer flag is ignored here, while WebRTC's initialize acts on it.
       */
      public Builder setEnableInternalTracer(boolean enableInternalTracer) { return this; }
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private AudioDeviceModule audioDeviceModule;
    private VideoEncoderFactory videoEncoderFactory;
    private VideoDecoderFactory videoDecoderFactory;

    private Builder() {}

    /**
     * Field trials are ignored in this stub, unlike WebRTC, which passes them to its native layer.
     */
    public Builder setFieldTrials(String fieldTrials) { return this; }
    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { this.audioDeviceModule = audioDeviceModule; return this; }
    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) { this.videoEncoderFactory = videoEncoderFactory; return this; }
    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) { this.videoDecoderFactory = videoDecoderFactory; return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      return new PeerConnectionFactory(audioDeviceModule, videoEncoderFactory, videoDecoderFactory);
    }
  }

  /**
   * Only sets the flag here, while WebRTC's initialize also loads the native library and sets up
   * the application context.
   */
  public static void initialize(InitializationOptions options) { initialized = true; }
  public static Builder builder() { return new Builder(); }

  private final AudioDeviceModule audioDeviceModule;
  private final VideoEncoderFactory videoEncoderFactory;
  private final VideoDecoderFactory videoDecoderFactory;
  final List<PeerConnection> peers = new CopyOnWriteArrayList<>();

  private PeerConnectionFactory(AudioDeviceModule audioDeviceModule, VideoEncoderFactory videoEncoderFactory, VideoDecoderFactory videoDecoderFactory) {
    this.audioDeviceModule = audioDeviceModule;
    this.videoEncoderFactory = videoEncoderFactory;
    this.videoDecoderFactory = videoDecoderFactory;
  }

  /**
   * The configuration is ignored in this stub, unlike WebRTC, which applies it to the new
   * connection.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    if (observer == null) return null;
    PeerConnection peer = new PeerConnection(this, observer);
    peers.add(peer);
    return peer;
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  /**
   * The source is ignored here, while WebRTC builds the track on that source.
   */
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

  public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) { return capabilities(mediaType, true); }
  public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) { return capabilities(mediaType, false); }

  /**
   * Does nothing in this stub, while WebRTC frees the native factory, which must not be used
   * afterwards.
   */
  public void dispose() {}

  /** Video: each codec of the codec factory, then red, ulpfec and rtx. Audio: opus, PCMU, PCMA. */
  RtpCapabilities capabilities(MediaStreamTrack.MediaType type, boolean send) {
    List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
    if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
      Map<String, String> opus = new HashMap<>();
      opus.put("minptime", "10");
      opus.put("useinbandfec", "1");
      codecs.add(capability(111, "opus", type, 48000, 2, opus));
      codecs.add(capability(0, "PCMU", type, 8000, 1, new HashMap<>()));
      codecs.add(capability(8, "PCMA", type, 8000, 1, new HashMap<>()));
      return new RtpCapabilities(codecs);
    }
    VideoCodecInfo[] infos = send
        ? (videoEncoderFactory != null ? videoEncoderFactory.getSupportedCodecs() : HardwareVideoEncoderFactory.supported(true, true))
        : (videoDecoderFactory != null ? videoDecoderFactory.getSupportedCodecs() : HardwareVideoEncoderFactory.supported(false, true));
    int payloadType = 96;
    for (VideoCodecInfo info : infos) codecs.add(capability(payloadType++, info.name, type, 90000, null, new HashMap<>(info.params)));
    codecs.add(capability(payloadType++, "red", type, 90000, null, new HashMap<>()));
    codecs.add(capability(payloadType++, "ulpfec", type, 90000, null, new HashMap<>()));
    codecs.add(capability(payloadType, "rtx", type, 90000, null, new HashMap<>()));
    return new RtpCapabilities(codecs);
  }

  private static RtpCapabilities.CodecCapability capability(int payloadType, String name, MediaStreamTrack.MediaType kind,
      int clockRate, Integer numChannels, Map<String, String> parameters) {
    RtpCapabilities.CodecCapability codec = new RtpCapabilities.CodecCapability();
    codec.preferredPayloadType = payloadType;
    codec.name = name;
    codec.kind = kind;
    codec.clockRate = clockRate;
    codec.numChannels = numChannels;
    codec.parameters = parameters;
    codec.mimeType = (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio/" : "video/") + name;
    return codec;
  }

  /** Signaling thread: starts or stops the stand-in audio device module's recording and playout. */
  void updateAudio() {
    if (!(audioDeviceModule instanceof JavaAudioDeviceModule)) return;
    boolean record = false;
    boolean play = false;
    for (PeerConnection peer : peers) {
      record |= peer.audio(true);
      play |= peer.audio(false);
    }
    ((JavaAudioDeviceModule) audioDeviceModule).streams(record, play);
  }
}
