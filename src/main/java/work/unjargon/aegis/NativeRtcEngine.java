/*
 * Builds and owns one WebRTC stack per instance: a shared EGL context, codec factories wrapped by
 * NativeCodecEvidence, a voice-communication audio device module whose callbacks feed
 * NativeAudioDiagnostics, and the PeerConnectionFactory built from those parts. Microphone and
 * speaker stay muted until at least one peer is admitted through contentAdmission. Registered
 * calibration tracks are enabled exactly while content is muted. A single daemon lifecycle thread
 * runs queued release work in order and finally the teardown from disposeAsync, after which new
 * work is refused. Capability and diagnostics queries return JSON snapshots built from the
 * factories.
 */
package work.unjargon.aegis;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

final class NativeRtcEngine {
  /**
   * Process-wide flag guarded by the class lock, so PeerConnectionFactory.initialize runs only
   * once even when several engines are constructed.
   */
  private static boolean libraryInitialized;
  private final Object cleanupLock = new Object();
  /**
   * Guarded by cleanupLock; disposeAsync sets it to false once and nothing sets it back, so
   * executeAsync throws from then on.
   */
  private boolean acceptingCleanup = true;
  /**
   * Completed only by the teardown task; every disposeAsync call, first or repeated, returns this
   * same future.
   */
  private final CompletableFuture<Void> retirement = new CompletableFuture<>();
  /**
   * Mutated only inside synchronized contentAdmission; audio is live while this set is non-empty.
   */
  private final Set<Object> admittedPeers = ConcurrentHashMap.newKeySet();
  /**
   * Guarded by the instance lock; these tracks are always toggled opposite to contentEnabled.
   */
  private final Set<AudioTrack> audioCalibrations = new HashSet<>();
  /**
   * Volatile so contentEnabled() can read it without taking the instance lock.
   */
  private volatile boolean contentEnabled;
  /**
   * One thread runs tasks in submission order, so release steps queued earlier always finish
   * before the teardown task; daemon so it does not keep the process alive.
   */
  private final ExecutorService lifecycleExecutor = Executors.newSingleThreadExecutor(
      new ThreadFactory() {
        @Override public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, "AegisRtcLifecycle");
          thread.setDaemon(true); return thread;
        }
      });
  private final EglBase eglBase;
  private final NativeCodecEvidence codecEvidence;
  private final VideoEncoderFactory hardwareEncoderFactory;
  private final VideoEncoderFactory encoderFactory;
  private final VideoDecoderFactory decoderFactory;
  private final NativeAudioDiagnostics audioDiagnostics;
  private final JavaAudioDeviceModule audioDeviceModule;
  private final PeerConnectionFactory peerConnectionFactory;
  NativeRtcEngine(Context context) {
    synchronized (NativeRtcEngine.class) {
      if (!libraryInitialized) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(
                context.getApplicationContext()).setEnableInternalTracer(false).createInitializationOptions());
        libraryInitialized = true;
      }
    }
    // This one EGL context is shared by the encoder and decoder factories and, through eglContext,
    // by capture helpers.
    eglBase = EglBase.create();
    // The hardware factory is wrapped on its own so capabilities can list hardware encoders apart
    // from the default set.
    HardwareVideoEncoderFactory hardware = new HardwareVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
    codecEvidence = new NativeCodecEvidence(hardware, new HardwareVideoDecoderFactory(eglBase.getEglBaseContext()));
    hardwareEncoderFactory = codecEvidence.encoderFactory(hardware);
    encoderFactory = codecEvidence.encoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true));
    decoderFactory = codecEvidence.decoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()));
    AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    audioDiagnostics = new NativeAudioDiagnostics();
    audioDeviceModule = JavaAudioDeviceModule.builder(context.getApplicationContext())
        .setSamplesReadyCallback(NativeAudioDiagnostics.captureProbeEnabled ? samples -> audioDiagnostics.captured() : null)
        .setAudioTrackStateCallback(new JavaAudioDeviceModule.AudioTrackStateCallback() {
          @Override public void onWebRtcAudioTrackStart() { audioDiagnostics.playback("started"); }
          @Override public void onWebRtcAudioTrackStop() { audioDiagnostics.playback("stopped"); }
        })
        .setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
          @Override public void onWebRtcAudioTrackInitError(String message) { audioDiagnostics.playback("init-error"); }
          @Override public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode code, String message) { audioDiagnostics.playback("start-error"); }
          @Override public void onWebRtcAudioTrackError(String message) { audioDiagnostics.playback("playback-error"); }
        }).setPlaybackSamplesReadyCallback(NativeAudioDiagnostics.playbackProbeEnabled ? samples -> {
          // Only 16-bit PCM playback buffers reach the probe; buffers in other encodings are
          // skipped.
          if (samples.getAudioFormat() == android.media.AudioFormat.ENCODING_PCM_16BIT) audioDiagnostics.playbackSamples(samples.getData());
        } : null)
        .setAudioRecordStateCallback(new JavaAudioDeviceModule.AudioRecordStateCallback() {
          @Override public void onWebRtcAudioRecordStart() { audioDiagnostics.record("started"); }
          @Override public void onWebRtcAudioRecordStop() { audioDiagnostics.record("stopped"); }
        })
        .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
          @Override public void onWebRtcAudioRecordInitError(String message) { audioDiagnostics.record("init-error"); }
          @Override public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode code, String message) { audioDiagnostics.record("start-error"); }
          @Override public void onWebRtcAudioRecordError(String message) { audioDiagnostics.record("record-error"); }
        })
        .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        .setAudioAttributes(audioAttributes)
        .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
        .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
        .setUseLowLatency(true).setEnableVolumeLogger(false).createAudioDeviceModule();
    // Start with microphone and speaker muted until a peer is admitted.
    contentAdmission(false);
    peerConnectionFactory = PeerConnectionFactory.builder()
        .setFieldTrials("WebRTC-H265-QualityScaling/low_qp:27,high_qp:37/")
        .setAudioDeviceModule(audioDeviceModule)
        .setVideoEncoderFactory(encoderFactory)
        .setVideoDecoderFactory(decoderFactory)
        .createPeerConnectionFactory();
  }
  /**
   * A newly registered track takes the state the other calibration tracks have: enabled only while
   * content is off.
   */
  synchronized void registerAudioCalibration(AudioTrack track) {
    audioCalibrations.add(track); NativeCallMedia.setTrackEnabled(track, !contentEnabled);
  }
  synchronized void unregisterAudioCalibration(AudioTrack track) { audioCalibrations.remove(track); }
  /**
   * Example: admit A gives {A}, audio on; admit B gives {A, B}; withdraw A leaves {B}, still on;
   * withdraw B empties the set and mutes. Adding a peer twice or removing an unknown one leaves
   * the set unchanged.
   */
  synchronized void contentAdmission(Object peer, boolean allowed) {
    if (allowed) admittedPeers.add(peer); else admittedPeers.remove(peer);
    contentAdmission(!admittedPeers.isEmpty());
  }
  synchronized void contentAdmission(boolean allowed) {
    // Calibration tracks are disabled before unmuting and re-enabled only after muting, so
    // calibration audio and call audio are never live together.
    if (allowed) for (AudioTrack track : audioCalibrations) NativeCallMedia.setTrackEnabled(track, false);
    audioDeviceModule.setMicrophoneMute(!allowed);
    audioDeviceModule.setSpeakerMute(!allowed);
    contentEnabled = allowed;
    if (!allowed) for (AudioTrack track : audioCalibrations) NativeCallMedia.setTrackEnabled(track, true);
  }
  boolean contentEnabled() { return contentEnabled; }
  JSONObject capabilities() {
    JSONObject value = new JSONObject();
    // The catch is outside all puts, so if one throws, the later keys are skipped and the partly
    // filled object is returned.
    try {
      value.put("encoders", codecNames(encoderFactory.getSupportedCodecs()));
      value.put("hardwareEncoders", codecNames(hardwareEncoderFactory.getSupportedCodecs()));
      value.put("decoders", codecNames(decoderFactory.getSupportedCodecs()));
      value.put("senderCodecs", NativeVideoPolicy.senderCodecCapabilities(this));
      value.put("videoSendCapabilities", videoCapabilities(true));
      value.put("videoReceiveCapabilities", videoCapabilities(false));
      value.put("screenCapturer", classAvailable("org.webrtc.ScreenCapturerAndroid"));
    } catch (Exception ignored) {}
    return value;
  }
  PeerConnectionFactory peerConnectionFactory() { return peerConnectionFactory; }
  JSONObject audioDiagnostics() { return audioDiagnostics.snapshot(); }
  JSONObject codecSupport(JSONObject policy) { return codecEvidence.query(policy); }
  /** Video codecs the factory offers for sending or for receiving. */
  private JSONArray videoCapabilities(boolean send) throws Exception {
    RtpCapabilities capabilities = send
        ? peerConnectionFactory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
        : peerConnectionFactory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
    JSONArray result = new JSONArray();
    // Each codec becomes one entry whose parameters are joined as key=value pairs with semicolons,
    // for example {a=1, b=2} becomes "a=1;b=2", in the map's iteration order.
    for (RtpCapabilities.CodecCapability codec : capabilities.codecs) {
      List<String> parameters = new ArrayList<>();
      for (Map.Entry<String, String> parameter : codec.parameters.entrySet())
        parameters.add(parameter.getKey() + "=" + parameter.getValue());
      JSONObject item = new JSONObject().put("mimeType", codec.mimeType)
          .put("clockRate", codec.clockRate)
          .put("preferredPayloadType", codec.preferredPayloadType)
          .put("sdpFmtpLine", String.join(";", parameters));
      // Channels are added only for codecs that report a count.
      if (codec.numChannels != null) item.put("channels", codec.numChannels);
      result.put(item);
    }
    return result;
  }
  EglBase.Context eglContext() { return eglBase.getEglBaseContext(); }
  /** Queues a release step on the lifecycle thread. */
  void releaseAsync(Runnable release) {
    executeAsync(release);
  }

  /** Queues work on the lifecycle thread; rejected once disposal has started. */
  void executeAsync(Runnable work) {
    // Null work is ignored, even after disposal has begun.
    if (work == null) return;
    // The check and the submit share the lock that disposeAsync takes, so no work can be queued
    // behind the teardown task.
    synchronized (cleanupLock) {
      if (!acceptingCleanup) throw new IllegalStateException("rtc-engine-disposing");
      lifecycleExecutor.execute(work);
    }
  }

  /** Idempotent completion for the entire device-bound WebRTC resource set. */
  CompletableFuture<Void> disposeAsync() {
    synchronized (cleanupLock) {
      if (!acceptingCleanup) return retirement;
      acceptingCleanup = false;
      // Teardown runs factory, then audio module, then EGL, attempting each step even if an
      // earlier one failed; the first failure completes the future and later ones are attached as
      // suppressed.
      lifecycleExecutor.execute(() -> {
        Exception failure = null;
        try { peerConnectionFactory.dispose(); }
        catch (Exception thrown) { failure = thrown; }
        try { audioDeviceModule.release(); }
        catch (Exception thrown) {
          if (failure == null) failure = thrown;
          else failure.addSuppressed(thrown);
        }
        try { eglBase.release(); }
        catch (Exception thrown) {
          if (failure == null) failure = thrown;
          else failure.addSuppressed(thrown);
        } finally {
          // This is the last task accepted, so shutting down here lets the thread end once
          // teardown finishes.
          lifecycleExecutor.shutdown();
        }
        if (failure == null) retirement.complete(null);
        else retirement.completeExceptionally(failure);
      });
      return retirement;
    }
  }
  private static JSONArray codecNames(VideoCodecInfo[] codecs) {
    JSONArray names = new JSONArray();
    for (VideoCodecInfo codec : codecs) {
      JSONObject value = new JSONObject();
      // A codec whose entry fails to serialize is dropped rather than failing the whole list.
      try { value.put("name", codec.name); value.put("parameters", new JSONObject(codec.params)); names.put(value); }
      catch (Exception ignored) {}
    }
    return names;
  }
  private static boolean classAvailable(String name) {
    // Class.forName also initializes the class when it is found.
    try { Class.forName(name); return true; } catch (ClassNotFoundException ignored) { return false; }
  }
}
