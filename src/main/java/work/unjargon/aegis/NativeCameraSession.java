/*
 * Sends one camera capture over a WebRTC peer connection and handles its signalling for a
 * listener. The constructor builds the capture, a peer with one fixed STUN server and one video
 * sender, and pins the sender's encoding. start creates and sets the offer, setAnswer applies the
 * remote answer, and remote candidates are queued until that answer lands. A separate direct
 * transport can share the same track, one operation at a time, with its events forwarded under the
 * session id. Shared fields are guarded by this object's monitor, and any failure goes through
 * fail, which reports and then stops.
 */
package work.unjargon.aegis;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

final class NativeCameraSession {
  /**
   * Every callback carries the session id. The direct variants also carry the operation id of the
   * transport that raised them.
   */
  interface Listener {
    void onOffer(String id, String sdp);
    void onCandidate(String id, IceCandidate candidate);
    void onState(String id, String state);
    void onError(String id, String reason);
    void onDirectOffer(String id, String op, String token, int intent, int attachment, String sdp);
    void onDirectCandidate(String id, String op, IceCandidate candidate);
    void onDirectState(String id, String op, String state);
    void onDirectError(String id, String op, String reason);
    void onDirectStopped(String id, String op);
    void onStopped(String id);
  }

  /**
   * Random per-session id, handed to the capture and sent with every listener call.
   */
  private final String id = UUID.randomUUID().toString();
  private final Listener listener;
  private final NativeRtcEngine engine;
  private final NativeCameraCapture capture;
  /**
   * Remote candidates that arrive before the answer is applied. addRemoteCandidate caps the queue
   * at 128, and setAnswer's success callback flushes it.
   */
  private final List<IceCandidate> pending = new ArrayList<>();
  private PeerConnection peer;
  private VideoTrack track;
  private NativeCameraDirectTransport directTransport;
  private RtpSender sender;
  private int captureWidth;
  private int captureHeight;
  private int captureFps;
  /**
   * Becomes true only after the remote answer is set. It decides whether a candidate goes straight
   * to the peer or into pending.
   */
  private boolean remoteSet;
  private boolean started;
  /**
   * Volatile because WebRTC callbacks and fail read it without holding the lock.
   */
  private volatile boolean stopped;

  NativeCameraSession(
    Context context,
    NativeRtcEngine engine,
    String cameraId,
    float minimumZoom,
    float maximumZoom,
    int width,
    int height,
    int fps,
    Listener listener
  ) {
    this.listener = listener;
    this.engine = engine;
    // Sizes outside 160..4096 fall back to 1280x720, and fps is clamped to 15..60. For example,
    // width 100 with height 1080 gives 1280x1080.
    captureWidth = safeDimension(width, 1280);
    captureHeight = safeDimension(height, 720);
    captureFps = safeFps(fps);
    capture = new NativeCameraCapture(
      context,
      engine,
      id,
      cameraId,
      minimumZoom,
      maximumZoom,
      captureWidth,
      captureHeight,
      captureFps,
      this::fail
    );
    track = capture.track();
    final PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(
      Arrays.asList(
        PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()
      )
    );
    configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
    configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    try {
      peer = engine.peerConnectionFactory().createPeerConnection(configuration, new Observer());
      if (peer == null) throw new IllegalStateException("camera-peer-connection");
      // Because the sender is created here, a sender exists before preserveRequestedCaptureProfile
      // runs. That method throws if the sender rejects the parameters, which the catch below
      // handles.
      sender = peer.addTrack(track, Arrays.asList("aegis-native-camera"));
      if (sender == null) throw new IllegalStateException("camera-sender");
      preserveRequestedCaptureProfile();
    } catch (RuntimeException failure) {
      // A construction that fails frees the peer and the capture it made.
      if (peer != null) peer.dispose();
      capture.dispose();
      throw failure;
    }
  }

  String id() { return id; }
  /**
   * Zoom is forwarded only while the session is active; otherwise requireActive throws.
   */
  void setZoom(float zoom) {
    requireActive();
    capture.setZoom(zoom);
  }
  float zoom() { return capture.zoom(); }

  /**
   * Callable once per session. The offer reaches the listener only after the local description
   * succeeds and only if the session has not stopped in between.
   */
  synchronized void start() {
    requireActive();
    if (started) throw new IllegalStateException("camera-session-started");
    started = true;
    capture.start();
    final MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    peer.createOffer(new SimpleSdpObserver() {
      @Override public void onCreateSuccess(SessionDescription description) {
        // stop sets stopped under this same lock, so once it returns, no new local description is
        // applied.
        synchronized (NativeCameraSession.this) {
          if (stopped) return;
          peer.setLocalDescription(new SimpleSdpObserver() {
            @Override public void onSetSuccess() {
              if (!stopped) listener.onOffer(id, description.description);
            }
            @Override public void onSetFailure(String ignored) { fail("camera-local-description"); }
          }, description);
        }
      }
      @Override public void onCreateFailure(String ignored) { fail("camera-offer"); }
    }, constraints);
  }

  /**
   * An invalid size keeps the current value instead of the default. For example, changeFormat(100,
   * 1080, 90) at 1280x720 gives 1280x1080 at 60 fps. The sender is then re-pinned so maxFramerate
   * follows the new fps.
   */
  void changeFormat(int width, int height, int fps) {
    requireActive();
    captureWidth = safeDimension(width, captureWidth);
    captureHeight = safeDimension(height, captureHeight);
    captureFps = safeFps(fps);
    capture.changeFormat(captureWidth, captureHeight, captureFps);
    preserveRequestedCaptureProfile();
  }

  int width() { return captureWidth; }

  int height() { return captureHeight; }

  int fps() { return captureFps; }

  JSONObject captureStats() { return capture.stats(); }

  /**
   * After the checks, any running direct transport is stopped first, so at most one exists. Its
   * offer is forwarded together with the token, intent and attachment given here.
   */
  synchronized void startDirect(
    String operationId,
    String token,
    int intent,
    int attachment,
    int maxBitrateBps,
    int maxFramerate,
    String codec,
    String codecSignature,
    String degradationPreference
  ) {
    requireActive();
    // The operation id must be a canonical UUID. The token must be 1..512 characters, intent at
    // least 0 and attachment at least 1. Codec and codec signature are bounded, and the
    // degradation preference must be one of the two names.
    if (!validUuid(operationId) || token == null || token.isEmpty() || token.length() > 512 ||
      intent < 0 || attachment < 1 || codec == null || codec.length() > 16 ||
      codecSignature == null || codecSignature.length() > 1024 ||
      (!"maintain-framerate".equals(degradationPreference) &&
        !"maintain-resolution".equals(degradationPreference))) {
      throw new IllegalArgumentException("camera-direct-identity");
    }
    stopDirect();
    directTransport = new NativeCameraDirectTransport(
      engine, track, operationId, token, intent, attachment, maxBitrateBps,
      maxFramerate, codec, codecSignature, degradationPreference,
      new NativeCameraDirectTransport.Listener() {
      @Override public void onOffer(String op, String sdp) {
        listener.onDirectOffer(id, op, token, intent, attachment, sdp);
      }
      @Override public void onCandidate(String op, IceCandidate candidate) {
        listener.onDirectCandidate(id, op, candidate);
      }
      @Override public void onState(String op, String state) {
        listener.onDirectState(id, op, state);
      }
      @Override public void onError(String op, String reason) {
        listener.onDirectError(id, op, reason);
      }
      // The field is cleared only if it still holds this operation. A late stop from a replaced
      // transport therefore leaves the newer one in place.
      @Override public void onStopped(String op) {
        synchronized (NativeCameraSession.this) {
          if (directTransport != null && op.equals(directTransport.operationId()))
            directTransport = null;
        }
        listener.onDirectStopped(id, op);
      }
    });
    directTransport.start();
  }

  /**
   * Throws IllegalArgumentException unless op names the current direct transport. The same applies
   * to the two methods below.
   */
  synchronized void setDirectAnswer(String op, String sdp) {
    requireDirect(op).setAnswer(sdp);
  }

  synchronized void addDirectCandidate(String op, String mid, int line, String sdp) {
    requireDirect(op).addRemoteCandidate(mid, line, sdp);
  }

  synchronized void directStats(String op, Consumer<JSONObject> consumer) {
    requireDirect(op).stats(consumer);
  }

  /**
   * The field is swapped to null under the lock, so two callers cannot both stop the same
   * transport.
   */
  void stopDirect() {
    final NativeCameraDirectTransport current;
    synchronized (this) {
      current = directTransport;
      directTransport = null;
    }
    if (current != null) current.stop();
  }

  /**
   * Checks the operation id before clearing anything, so a wrong id leaves the current transport
   * running.
   */
  void stopDirect(String op) {
    final NativeCameraDirectTransport current;
    synchronized (this) {
      current = requireDirect(op);
      directTransport = null;
    }
    current.stop();
  }

  /**
   * Pins the first encoding to the requested profile: active, no bitrate bounds, maxFramerate
   * equal to captureFps, and no downscaling. Resolution is kept over framerate under load. If
   * there are no encodings it returns silently, and if the sender rejects the parameters it
   * throws.
   */
  private void preserveRequestedCaptureProfile() {
    final RtpParameters parameters = sender.getParameters();
    if (parameters == null || parameters.encodings == null || parameters.encodings.isEmpty()) return;
    final RtpParameters.Encoding encoding = parameters.encodings.get(0);
    encoding.active = true;
    encoding.minBitrateBps = null;
    encoding.maxBitrateBps = null;
    encoding.maxFramerate = captureFps;
    encoding.scaleResolutionDownBy = 1.0;
    parameters.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
    if (!sender.setParameters(parameters)) throw new IllegalStateException("camera-requested-profile");
  }

  synchronized void setAnswer(String sdp) {
    requireActive();
    // An answer must be 1..131072 characters long.
    if (sdp == null || sdp.isEmpty() || sdp.length() > 131072) throw new IllegalArgumentException("camera-answer");
    peer.setRemoteDescription(new SimpleSdpObserver() {
      @Override public void onSetSuccess() {
        synchronized (NativeCameraSession.this) {
          if (stopped) return;
          remoteSet = true;
          // Queued candidates are added in arrival order, under the lock, so a concurrent
          // addRemoteCandidate cannot add to pending during the flush.
          for (IceCandidate candidate : pending) peer.addIceCandidate(candidate);
          pending.clear();
        }
      }
      @Override public void onSetFailure(String ignored) { fail("camera-remote-description"); }
    }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
  }

  synchronized void addRemoteCandidate(String mid, int line, String sdp) {
    requireActive();
    if (sdp == null || sdp.isEmpty() || sdp.length() > 8192 || mid == null ||
      mid.length() > 128 || line < 0 || line > 32) throw new IllegalArgumentException("camera-candidate");
    final IceCandidate candidate = new IceCandidate(mid, line, sdp);
    if (remoteSet) peer.addIceCandidate(candidate);
    else if (pending.size() < 128) pending.add(candidate);
  }

  /**
   * Only the first call has any effect. Direct stop and onStopped run on the caller's thread,
   * while peer close, peer dispose and capture teardown run later through engine.releaseAsync.
   * Exceptions from close are swallowed, so dispose is still attempted.
   */
  void stop() {
    final PeerConnection currentPeer;
    synchronized (this) {
      if (stopped) return;
      stopped = true;
      currentPeer = peer;
      pending.clear();
    }
    stopDirect();
    listener.onStopped(id);
    engine.releaseAsync(() -> {
      capture.stopCapture();
      if (currentPeer != null) {
        try { currentPeer.close(); } catch (Exception ignored) {}
      }
      if (currentPeer != null) {
        try { currentPeer.dispose(); } catch (Exception ignored) {}
      }
      capture.dispose();
    });
  }

  private void requireActive() {
    if (stopped || peer == null) throw new IllegalStateException("camera-session-inactive");
  }

  /**
   * Matches op against the current transport. A null op or no transport also throws.
   */
  private NativeCameraDirectTransport requireDirect(String operationId) {
    final NativeCameraDirectTransport current = directTransport;
    if (current == null || operationId == null || !operationId.equals(current.operationId()))
      throw new IllegalArgumentException("camera-direct-operation");
    return current;
  }

  private static boolean validUuid(String value) {
    // Round-trips through UUID and compares ignoring case, so only the zero-padded 8-4-4-4-12 form
    // passes. For example, "1-2-3-4-5" parses but prints as 00000001-0002-0003-0004-000000000005,
    // so it is rejected.
    try { return value != null && UUID.fromString(value).toString().equalsIgnoreCase(value); }
    catch (Exception ignored) { return false; }
  }

  /**
   * Ignored once stopped, so at most one error is reported per session before stop.
   */
  private void fail(String reason) {
    if (stopped) return;
    listener.onError(id, reason);
    stop();
  }

  /**
   * For example, 90 becomes 60 and 10 becomes 15.
   */
  private static int safeFps(int value) { return Math.max(15, Math.min(60, value)); }

  private static int safeDimension(int value, int fallback) {
    return value >= 160 && value <= 4096 ? value : fallback;
  }

  /**
   * No-op base class, so the anonymous observers above override only what they need.
   */
  private static class SimpleSdpObserver implements SdpObserver {
    @Override public void onCreateSuccess(SessionDescription description) {}
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String error) {}
    @Override public void onSetFailure(String error) {}
  }

  /**
   * Only local candidates and connection state are forwarded, and nothing is forwarded after stop.
   */
  private final class Observer implements PeerConnection.Observer {
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
    @Override public void onIceCandidate(IceCandidate candidate) {
      if (!stopped && candidate != null) listener.onCandidate(id, candidate);
    }
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    @Override public void onDataChannel(DataChannel channel) {}
    @Override public void onRenegotiationNeeded() {}
    @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
      // State names are lowercased, for example CONNECTED becomes "connected". FAILED is reported
      // first and then triggers fail.
      if (!stopped) listener.onState(id, state.name().toLowerCase(Locale.ROOT));
      if (state == PeerConnection.PeerConnectionState.FAILED) fail("camera-connection-failed");
    }
  }
}
