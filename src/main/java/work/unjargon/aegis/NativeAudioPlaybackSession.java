/*
 * Receive-only WebRTC audio session that answers a remote offer, exchanges ICE candidates and
 * plays the remote audio track at a volume clamped to 0..1. setOffer applies the offer, then
 * flushes candidates that addRemoteCandidate buffered, then creates the answer, sets it locally
 * and hands it to listener.onAnswer. onReady fires once, when both a CONNECTED state and a remote
 * audio track have been seen, in either order. Any SDP failure or a FAILED connection reports
 * onError and then stop(), which notifies onStopped and closes and disposes the peer through the
 * engine's release path. Fields are guarded by the instance monitor; stopped is volatile so
 * callbacks can check it without the lock.
 */
package work.unjargon.aegis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class NativeAudioPlaybackSession {
  private final NativeRtcEngine engine;
  /**
   * Random per-session id, passed with every listener callback so the caller can tell sessions
   * apart.
   */
  private final String id = UUID.randomUUID().toString();
  private final Listener listener;
  /**
   * Candidates that arrive before the remote description is set, capped at 128.
   */
  private final List<IceCandidate> pending = new ArrayList<>();
  private PeerConnection peer;
  private AudioTrack remoteTrack;
  private double volume;
  private boolean suspended;
  private boolean connected;
  private boolean readyReported;
  private boolean remoteSet;
  private volatile boolean stopped;

  interface Listener {
    void onAnswer(String id, String sdp);

    void onCandidate(String id, IceCandidate candidate);

    void onState(String id, String state);

    void onReady(String id);

    void onError(String id, String message);

    void onStopped(String id);
  }

  NativeAudioPlaybackSession(
    NativeRtcEngine engine,
    double volume,
    Listener listener) {
    this.engine = engine;
    this.listener = listener;
    // Out-of-range values are pinned, e.g. 1.5 becomes 1 and -0.2 becomes 0.
    this.volume = clamp(volume);

	PeerConnection.RTCConfiguration configuration =
      new PeerConnection.RTCConfiguration(
        Arrays.asList(
          PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478")
            .createIceServer()
        )
      );
    configuration.bundlePolicy =
      PeerConnection.BundlePolicy.MAXBUNDLE;
    configuration.sdpSemantics =
      PeerConnection.SdpSemantics.UNIFIED_PLAN;

    peer = engine.peerConnectionFactory().createPeerConnection(
      configuration,
      new Observer());
    // The factory can return null; the session refuses to exist without a peer.
    if (peer == null) throw new IllegalStateException("playback-peer-connection");
  }

  String id() {
    return id;
  }

  synchronized void setOffer(String sdp) {
    requireActive();
    // Accepts offers of 1 to 131072 (128 * 1024) characters.
    if (sdp == null || sdp.isEmpty() || sdp.length() > 128 * 1024) {
      throw new IllegalArgumentException("playback-offer");
    }
    peer.setRemoteDescription(new SimpleSdpObserver() {
      @Override
      public void onSetSuccess() {
        // Runs on a WebRTC callback thread, so it takes the session lock and rechecks stopped in
        // case stop() ran while the offer was being applied.
        synchronized (NativeAudioPlaybackSession.this) {
          if (stopped) return;
          remoteSet = true;
          // Buffered candidates are applied only now, because a candidate needs a remote
          // description to attach to.
          for (IceCandidate candidate : pending) {
            peer.addIceCandidate(candidate);
          }
          pending.clear();

          MediaConstraints constraints = new MediaConstraints();
          // The answer asks to receive audio and declines video.
          constraints.mandatory.add(
            new MediaConstraints.KeyValuePair(
              "OfferToReceiveAudio",
              "true"));
          constraints.mandatory.add(
            new MediaConstraints.KeyValuePair(
              "OfferToReceiveVideo",
              "false"));
          peer.createAnswer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
              synchronized (NativeAudioPlaybackSession.this) {
                if (stopped) return;
                peer.setLocalDescription(new SimpleSdpObserver() {
                  @Override
                  public void onSetSuccess() {
                    // Not under the lock; relies on the volatile stopped flag so no answer is sent
                    // after stop().
                    if (!stopped) {
                      listener.onAnswer(id, description.description);
                    }
                  }

                  @Override
                  public void onSetFailure(String message) {
                    fail("playback-local-description");
                  }
                }, description);
              }
            }

            @Override
            public void onCreateFailure(String message) {
              fail("playback-answer");
            }
          }, constraints);
        }
      }

      @Override
      public void onSetFailure(String message) {
        fail("playback-remote-description");
      }
    }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
  }

  void addRemoteCandidate(String mid, int index, String sdp) {
    // Validated before taking the lock: sdp must be 1 to 8192 characters, mid non-null and at most
    // 128 characters, and index between 0 and 32 inclusive.
    if (
      sdp == null
      || sdp.isEmpty()
      || sdp.length() > 8 * 1024
      || mid == null
      || mid.length() > 128
      || index < 0
      || index > 32
    ) throw new IllegalArgumentException("playback-candidate");
    IceCandidate candidate = new IceCandidate(mid, index, sdp);
    synchronized (this) {
      requireActive();
      // Before the offer is applied, candidates are queued. Once 128 are queued, further ones are
      // silently dropped.
      if (!remoteSet) {
        if (pending.size() < 128) pending.add(candidate);
        return;
      }
    }
    // After the offer is applied, the candidate is added on the engine's executor. The peer is
    // re-read under the lock, so a stop() in between skips the add.
    engine.executeAsync(() -> {
      final PeerConnection active;
      synchronized (NativeAudioPlaybackSession.this) {
        if (stopped || peer == null) return;
        active = peer;
      }
      active.addIceCandidate(candidate);
    });
  }

  synchronized void setVolume(double value) {
    volume = clamp(value);
    AudioTrack track = remoteTrack;
    // Suspension forces the effective volume to 0 without losing the stored level. With no track
    // yet, the value is applied in onAddTrack.
    if (track != null) track.setVolume(suspended ? 0 : volume);
  }

  synchronized void setSuspended(boolean value) {
    suspended = value;
    AudioTrack track = remoteTrack;
    if (track != null) track.setVolume(suspended ? 0 : volume);
  }

  /**
   * Idempotent: only the first call clears state, notifies and releases. The listener and the
   * release run outside the lock.
   */
  void stop() {
    final PeerConnection active;
    synchronized (this) {
      if (stopped) return;
      stopped = true;
      active = peer;
      remoteTrack = null;
      pending.clear();
    }
    listener.onStopped(id);
    // Close comes before dispose, each in its own try, so a failing close still lets dispose run.
    engine.releaseAsync(() -> {
      if (active != null) {
        try {
          active.close();
        } catch (Exception ignored) {
        }
      }
      if (active != null) {
        try {
          active.dispose();
        } catch (Exception ignored) {
        }
      }
    });
  }

  private void requireActive() {
    if (stopped || peer == null) {
      throw new IllegalStateException("playback-session-inactive");
    }
  }

  /**
   * Reports only while the session is still running, then tears it down, so errors after stop()
   * are swallowed.
   */
  private void fail(String message) {
    if (!stopped) {
      listener.onError(id, message);
      stop();
    }
  }

  private static double clamp(double value) {
    return Math.max(0, Math.min(1, value));
  }

  /**
   * readyReported limits onReady to one call per session.
   */
  private synchronized void reportReadyWhenAudible() {
    if (!stopped && connected && remoteTrack != null && !readyReported) {
      readyReported = true;
      listener.onReady(id);
    }
  }

  private final class Observer implements PeerConnection.Observer {
    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState state) {
      synchronized (NativeAudioPlaybackSession.this) {
        if (stopped) return;
        // Any state other than CONNECTED clears connected. Because readyReported stays set,
        // reconnecting does not repeat onReady.
        connected = state == PeerConnection.PeerConnectionState.CONNECTED;
        if (connected) reportReadyWhenAudible();
      }
      // Sent as lowercase names, e.g. CONNECTED becomes "connected". Locale.ROOT keeps the casing
      // independent of the device locale.
      listener.onState(id, state.name().toLowerCase(Locale.ROOT));
      // The "failed" state is reported first, then the error, then the stop.
      if (state == PeerConnection.PeerConnectionState.FAILED) {
        fail("playback-connection-failed");
      }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
      if (!stopped && candidate != null) listener.onCandidate(id, candidate);
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
      final MediaStreamTrack track =
        receiver == null ? null : receiver.track();
      synchronized (NativeAudioPlaybackSession.this) {
        // Non-audio tracks are ignored. A later audio track replaces the stored one and gets the
        // current volume.
        if (stopped || !(track instanceof AudioTrack)) return;
        remoteTrack = (AudioTrack) track;
        remoteTrack.setEnabled(true);
        remoteTrack.setVolume(suspended ? 0 : volume);
        reportReadyWhenAudible();
      }
    }

    @Override
    public void onAddStream(MediaStream stream) {}

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {}

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

    @Override
    public void onDataChannel(DataChannel channel) {}

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

    @Override
    public void onRemoveStream(MediaStream stream) {}

    @Override
    public void onRenegotiationNeeded() {}

    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {}
  }

  /**
   * No-op base so each SDP step overrides only the callbacks it needs.
   */
  private static class SimpleSdpObserver implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription description) {}

    @Override
    public void onSetSuccess() {}

    @Override
    public void onCreateFailure(String message) {}

    @Override
    public void onSetFailure(String message) {}
  }
}
