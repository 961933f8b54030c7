// Stand-in for WebRTC's org.webrtc.audio.JavaAudioDeviceModule. No AudioRecord or AudioTrack is
// opened and no samples are produced; the state callbacks tell when WebRTC would start and stop
// recording and playout (the stand-in PeerConnectionFactory reports that through streams()).
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class AudioSamples {
    private final int audioFormat;
    private final byte[] data;

    /**
     * Drops channelCount and sampleRate, which WebRTC's AudioSamples keeps and returns.
     */
    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.data = data;
    }

    public int getAudioFormat() { return audioFormat; }
    public byte[] getData() { return data; }
  }

  public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
  public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

  public interface SamplesReadyCallback { void onWebRtcAudioRecordSamplesReady(AudioSamples samples); }
  public interface PlaybackSamplesReadyCallback { void onWebRtcAudioTrackSamplesReady(AudioSamples samples); }

  public interface AudioRecordStateCallback {
    void onWebRtcAudioRecordStart();
    void onWebRtcAudioRecordStop();
  }

  public interface AudioTrackStateCallback {
    void onWebRtcAudioTrackStart();
    void onWebRtcAudioTrackStop();
  }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);
    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
    void onWebRtcAudioRecordError(String errorMessage);
  }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);
    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);
    void onWebRtcAudioTrackError(String errorMessage);
  }

  public static class Builder {
    private AudioRecordStateCallback recordState;
    private AudioTrackStateCallback trackState;

    private Builder(Context context) {}

    /**
     * The setters up to setAudioTrackErrorCallback ignore their argument; WebRTC's builder stores
     * each for the module.
     */
    public Builder setAudioSource(int audioSource) { return this; }
    public Builder setAudioAttributes(AudioAttributes audioAttributes) { return this; }
    public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
    public Builder setUseLowLatency(boolean use) { return this; }
    public Builder setEnableVolumeLogger(boolean enable) { return this; }
    public Builder setSamplesReadyCallback(SamplesReadyCallback callback) { return this; }
    public Builder setPlaybackSamplesReadyCallback(PlaybackSamplesReadyCallback callback) { return this; }
    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }
    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) { return this; }
    public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) { recordState = callback; return this; }
    public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) { trackState = callback; return this; }

    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(recordState, trackState); }
  }

  private final AudioRecordStateCallback recordState;
  private final AudioTrackStateCallback trackState;
  private boolean recording;
  private boolean playing;
  private boolean released;
  private volatile boolean microphoneMute;
  private volatile boolean speakerMute;

  private JavaAudioDeviceModule(AudioRecordStateCallback recordState, AudioTrackStateCallback trackState) {
    this.recordState = recordState;
    this.trackState = trackState;
  }

  public static Builder builder(Context context) { return new Builder(context); }
  public static boolean isBuiltInAcousticEchoCancelerSupported() { return AcousticEchoCanceler.isAvailable(); }
  public static boolean isBuiltInNoiseSuppressorSupported() { return NoiseSuppressor.isAvailable(); }

  /** Stand-in only: whether any call now sends (record) or receives (playout) audio. */
  public void streams(boolean record, boolean play) {
    boolean startRecord, stopRecord, startPlay, stopPlay;
    synchronized (this) {
      if (released) return;
      startRecord = record && !recording;
      stopRecord = !record && recording;
      startPlay = play && !playing;
      stopPlay = !play && playing;
      recording = record;
      playing = play;
    }
    if (recordState != null && startRecord) recordState.onWebRtcAudioRecordStart();
    if (recordState != null && stopRecord) recordState.onWebRtcAudioRecordStop();
    if (trackState != null && startPlay) trackState.onWebRtcAudioTrackStart();
    if (trackState != null && stopPlay) trackState.onWebRtcAudioTrackStop();
  }

  /**
   * No native module exists here; WebRTC's creates one on the first call.
   */
  @Override public long getNativeAudioDeviceModulePointer() { return 0; }

  /**
   * Fires the stop callback of each active stream, then ignores later streams calls; WebRTC's
   * release frees the native module.
   */
  @Override public void release() {
    streams(false, false);
    synchronized (this) { released = true; }
  }

  /**
   * This and setMicrophoneMute only record a flag; WebRTC's passes it to its player or recorder,
   * which then sends silence.
   */
  @Override public void setSpeakerMute(boolean mute) { speakerMute = mute; }
  @Override public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }
}
