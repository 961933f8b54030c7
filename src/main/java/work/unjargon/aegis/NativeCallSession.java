/*
 * Coordinates local media capture through NativeCallMedia with at most two WebRTC peer
 * connections, a canonical one and a prospective one, all driven on a NativeRtcEngine. Nearly
 * every public operation is wrapped by command(), which queues it behind the previous one and runs
 * it on the engine thread, caps unfinished commands at 128 and fails them once the session is
 * retired. Peers are keyed by a UUID identity, and attachments records which local video and audio
 * track ids each peer is sending. promotePeer swaps the prospective peer in as canonical once its
 * admission is open. close() retires the session, tears down capture, peers, media and engine in
 * that order, and reports the outcome through one shared future.
 */
package work.unjargon.aegis;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoTrack;

final class NativeCallSession {
  /**
   * Set once by close(); command() checks it before queuing, before running and after finishing,
   * so work that completes after retirement still fails with native-call-retired.
   */
  private final AtomicBoolean retired = new AtomicBoolean();
  private final NativeRtcEngine engine;
  private final NativeCallMedia media;
  private final Listener listener;
  /**
   * Per-peer count of bytes accepted by send() whose send has not completed yet; an entry is
   * dropped only when its count is zero and the peer is no longer owned.
   */
  private final ConcurrentHashMap<String, AtomicInteger> outgoingBytes = new ConcurrentHashMap<>();
  /**
   * Every unfinished command future; its size enforces the 128 limit and close() fails each one
   * still in it.
   */
  private final java.util.Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
  private final CompletableFuture<Void> retirement = new CompletableFuture<>();
  /**
   * Tail of the serial chain, read and replaced only inside the synchronized block of command().
   */
  private CompletableFuture<Void> commands = CompletableFuture.completedFuture(null);
  private volatile String peerId = "";
  private volatile String prospectivePeerId = "";
  private final ConcurrentHashMap<String, NativeCallPeer> peers = new ConcurrentHashMap<>();
  /**
   * Per peer identity, a two-slot array of local track ids: slot 0 video, slot 1 audio, with ""
   * meaning nothing attached. Created with the peer and removed by closePeer.
   */
  private final ConcurrentHashMap<String, String[]> attachments = new ConcurrentHashMap<>();
  private volatile NativeCallPeer peer;
  private volatile double playbackVolume = 1d;
  private String videoId = "";
  private String audioId = "";
  /**
   * Bumped on each lock change; queued reconcile work compares it to its own revision so only the
   * latest change does work and reports.
   */
  private final AtomicLong screenLockRevision = new AtomicLong();
  /**
   * True only while promotePeer swaps peers; promotionState reports it and it blocks the canonical
   * short-cut in promotePeer.
   */
  private boolean promotionIndeterminate;

  /**
   * Defaults let a listener implement only media(): peerMedia falls back to media,
   * peerChanged(identity) to the no-argument form, and withPeer runs the action directly.
   */
  interface Listener extends NativeCallPeer.Listener {
    void media(String event, JSONObject value);
    default void peerMedia(String event, JSONObject value) { media(event, value); }
    default void peerChanged() { }
    default void peerChanged(String peerId) { peerChanged(); }
    default void withPeer(String peerId, Runnable action) { action.run(); }
  }

  void presentationSource(NativeCallMedia.Track source, boolean enabled) {
    // Ignored unless the session and track are live and the track belongs to the current canonical
    // peer.
    if (!retired.get() && !source.retired && peerId.equals(source.peerOwner)) {
      media.presentationSource(source, enabled);
    }
  }

  /**
   * Synchronized with screenLocked so the paused flag and revision are read as one consistent
   * pair.
   */
  synchronized JSONObject screenLockState() {
    try {
      return new JSONObject().put("paused", media.screenLocked()).put("revision", screenLockRevision.get());
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Media lock state changes at once under the lock, while peer reconciliation is queued. Example:
   * lock(true) takes revision 1 and lock(false) revision 2 before the first command runs; command
   * 1 then sees revision 2 and returns without work, and only command 2 reports.
   */
  synchronized CompletableFuture<Void> screenLocked(boolean locked) {
    if (retired.get() || media.screenLocked() == locked) return CompletableFuture.completedFuture(null);
    media.screenLocked(locked);
    long revision = screenLockRevision.incrementAndGet();
    return command(() -> {
      if (screenLockRevision.get() != revision) return CompletableFuture.completedFuture(null);
      List<CompletableFuture<Void>> work = new ArrayList<>();
      for (var entry : peers.entrySet()) {
        NativeCallPeer owner = entry.getValue();
        media.reconcileScreenLock(owner);
        // Slot 0 holds the peer's attached video id; an empty slot means no camera is re-sent.
        NativeCallMedia.Track camera = attachments.get(entry.getKey())[0].isEmpty() ? null :
            media.require(attachments.get(entry.getKey())[0]);
        // Only when locking is each peer's video sender replaced again with its attached camera,
        // or null, together with that camera's calibration.
        if (locked) {
          work.add(owner.replaceVideo(camera == null ? null : (VideoTrack) camera.value,
              camera == null ? null : media.calibration(camera)));
        }
      }
      return CompletableFuture.allOf(work.toArray(new CompletableFuture[0])).thenRun(() -> {
        // Skipped when a newer lock change has superseded this one, so only the latest state is
        // announced.
        if (screenLockRevision.get() == revision) listener.media("system-screen-lock", screenLockState());
      });
    });
  }

  NativeCallSession(Context context, Listener listener) {
    this(context, listener, null);
  }

  NativeCallSession(Context context, Listener listener, NativeRtcEngine engine) {
    this.listener = listener;
    this.engine = engine == null ? new NativeRtcEngine(context) : engine;
    // Media events are dropped once the session is retired.
    media = new NativeCallMedia(context, this.engine,
        (event, value) -> { if (!retired.get()) listener.media(event, value); });
  }

  /**
   * Queues operation behind every earlier command, so it starts only after the previous command's
   * returned future has completed; asynchronous peer work therefore never overlaps across
   * commands.
   */
  private <T> CompletableFuture<T> command(Supplier<CompletableFuture<T>> operation) {
    CompletableFuture<T> result = new CompletableFuture<>();
    synchronized (this) {
      // The 128 limit counts queued as well as running commands; a rejected command is never
      // queued.
      if (pending.size() >= 128) {
        result.completeExceptionally(new IllegalStateException("native-call-command-limit"));
        return result;
      }
      pending.add(result);
      // Removal happens on any outcome, including failure by close() or by the limit checks below.
      result.whenComplete((ignored, error) -> pending.remove(result));
      if (retired.get()) {
        result.completeExceptionally(retiredError());
        return result;
      }
      CompletableFuture<Void> previous = commands;
      // The tail is mapped through handle, so a failed command does not stop later commands from
      // running.
      commands = result.handle((ignored, error) -> null);
      // Commands run one after another on the engine thread, in submission order.
      previous.whenComplete((ignored, error) -> {
        try {
          engine.executeAsync(() -> {
            // Retirement may have happened while the command waited in the queue.
            if (retired.get()) { result.completeExceptionally(retiredError()); return; }
            try {
              operation.get().whenComplete((value, actionError) -> {
                // Retirement overrides even a successful result, so callers never see results from
                // a retired session.
                if (retired.get()) result.completeExceptionally(retiredError());
                else if (actionError != null) result.completeExceptionally(actionError);
                else result.complete(value);
              });
            } catch (Exception operationError) {
              result.completeExceptionally(operationError);
            }
          });
        } catch (RuntimeException executorError) {
          // If the engine rejects the task, this command fails; the chain still advances because
          // the tail ignores errors.
          result.completeExceptionally(executorError);
        }
      });
    }
    return result;
  }

  CompletableFuture<NativeCallMedia.Track> camera(String deviceId, float minimumZoom, float maximumZoom,
                                                  String facing, int width, int height, int fps) {
    return command(() -> CompletableFuture.completedFuture(
        media.camera(deviceId, minimumZoom, maximumZoom, facing, width, height, fps)));
  }
  CompletableFuture<NativeCallMedia.Track> microphone() {
    return command(() -> CompletableFuture.completedFuture(media.microphone()));
  }
  CompletableFuture<Void> createPeer(java.util.List<org.webrtc.PeerConnection.IceServer> servers,
                                     boolean screenShare) {
    // Generates a fresh random identity and creates a canonical, not prospective, peer.
    return createPeer(UUID.randomUUID().toString(), servers, screenShare);
  }
  CompletableFuture<Void> createPeer(String identity, java.util.List<org.webrtc.PeerConnection.IceServer> servers,
                                     boolean screenShare) { return createPeer(identity, servers, screenShare, false); }
  CompletableFuture<Void> createPeer(String identity, java.util.List<org.webrtc.PeerConnection.IceServer> servers,
                                     boolean screenShare, boolean prospective) {
    return command(() -> {
      // Rejected when the identity exists, two peers already exist, a prospective peer is
      // requested while one exists, or a canonical peer is requested while either kind exists.
      if (peers.containsKey(identity) || peers.size() >= 2 || prospective && !prospectivePeerId.isEmpty()
          || !prospective && (peer != null || !prospectivePeerId.isEmpty()))
        throw new IllegalStateException("native-call-peer-already-owned");
      // Identity must be in canonical lower-case UUID form: an upper-case UUID parses but its
      // toString differs, so it is rejected as native-peer-id.
      if (!UUID.fromString(identity).toString().equals(identity))
        throw new IllegalArgumentException("native-peer-id");
      // Listener is told before construction, and again if construction fails, so it can observe
      // both the attempt and its rollback.
      listener.peerChanged(identity);
      try {
      NativeCallPeer created = new NativeCallPeer(engine, servers, null, null, screenShare, new NativeCallPeer.Listener() {
        // Events count only while the session lives and this identity is still in peers, so events
        // of a closed peer are dropped.
        private boolean current() { return !retired.get() && peers.containsKey(identity); }
        private void deliver(Runnable action) { if (current()) listener.withPeer(identity, action); }
        @Override public void candidate(org.webrtc.IceCandidate value) { deliver(() -> listener.candidate(value)); }
        @Override public void connection(org.webrtc.PeerConnection.PeerConnectionState state) { deliver(() -> listener.connection(state)); }
        @Override public void track(org.webrtc.MediaStreamTrack remote) {
          if (!current()) return;
          NativeCallMedia.Track sink = media.remote(remote, identity);
          // Checked again after media.remote so no track is announced for a peer that stopped
          // being current in between.
          if (current()) deliver(() -> { listener.peerMedia("track", sink.describe()); listener.track(remote); });
        }
        @Override public void dataState(org.webrtc.DataChannel.State state, long amount) { deliver(() -> listener.dataState(state, amount)); }
        @Override public void dataState(org.webrtc.DataChannel.State state, long amount, int id, boolean localInit) {
          deliver(() -> {
            // configurationEvidence is "local-init" only for channels created locally, otherwise
            // "unobserved".
            try { listener.peerMedia("data", new JSONObject().put("state",
                state.toString().toLowerCase(Locale.ROOT)).put("bufferedAmount", amount).put("id", id)
                .put("configurationEvidence", localInit ? "local-init" : "unobserved")); }
            catch (Exception error) { throw new IllegalStateException("native-call-channel-description", error); }
          });
        }
        @Override public void message(byte[] data, boolean binary) { deliver(() -> listener.message(data, binary)); }
        @Override public void error(String tag) { deliver(() -> listener.error(tag)); }
        @Override public void signaling(org.webrtc.PeerConnection.SignalingState state) { deliver(() -> listener.signaling(state)); }
        @Override public void gathering(org.webrtc.PeerConnection.IceGatheringState state) { deliver(() -> listener.gathering(state)); }
        @Override public void ice(org.webrtc.PeerConnection.IceConnectionState state) { deliver(() -> listener.ice(state)); }
      }, media::videoAllowed);
      // Only a canonical peer starts presented; a prospective one stays silent at the current
      // volume until promoted.
      created.presentation(!prospective, playbackVolume);
      peers.put(identity, created);
      // New peers start with both video and audio slots empty.
      attachments.put(identity, new String[]{"", ""});
      if (prospective) prospectivePeerId = identity;
      else { peer = created; peerId = identity; }
      } catch (RuntimeException error) { listener.peerChanged(identity); throw error; }
      return CompletableFuture.completedFuture(null);
    });
  }
  /**
   * Canonical peer or failure; used by the legacy single-peer methods below.
   */
  private NativeCallPeer peer() {
    if (peer == null) throw new IllegalStateException("native-call-peer-missing");
    return peer;
  }
  String peerId() { return peerId; }
  boolean ownsPeer(String identity) { return peers.containsKey(identity); }
  String prospectivePeerId() { return prospectivePeerId; }
  /**
   * canonical and prospective are true only if the identity matches and the map still holds the
   * same object; an unknown identity yields an empty admission object, so admitted is false.
   */
  CompletableFuture<JSONObject> promotionState(String identity) {
    return command(() -> {
      NativeCallPeer target = peers.get(identity);
      return (target == null ? CompletableFuture.completedFuture(new JSONObject()) : target.admissionState())
          .thenApply(admission -> {
            JSONObject state = new JSONObject();
            try {
              state.put("canonical", identity.equals(peerId) && peers.get(identity) == target && target != null);
              state.put("prospective", identity.equals(prospectivePeerId) && peers.get(identity) == target && target != null);
              state.put("indeterminate", promotionIndeterminate);
              state.put("admitted", admission.optBoolean("open"));
            } catch (Exception error) { throw new IllegalStateException(error); }
            return state;
          });
    });
  }
  CompletableFuture<Void> promotePeer(String identity) {
    return command(() -> {
      // Already canonical and not mid-swap: only confirms its admission is open, without changing
      // anything.
      if (identity.equals(peerId) && peers.containsKey(identity) && !promotionIndeterminate) {
        NativeCallPeer canonical = peers.get(identity);
        return canonical.admissionState().thenAccept(admission -> {
          if (retired.get() || peers.get(identity) != canonical ||
              !identity.equals(peerId) || !admission.optBoolean("open"))
            throw new IllegalStateException("native-peer-not-admitted");
        });
      }
      if (!identity.equals(prospectivePeerId) || !peers.containsKey(identity))
        throw new IllegalStateException("native-peer-not-prospective");
      NativeCallPeer target = peers.get(identity);
      // State is checked again after admission resolves because the peer may have been closed or
      // replaced meanwhile.
      return target.admissionState().thenAccept(admission -> {
        if (retired.get() || !identity.equals(prospectivePeerId) ||
            peers.get(identity) != target || !attachments.containsKey(identity))
          throw new IllegalStateException("native-peer-retired");
        if (!admission.optBoolean("open"))
          throw new IllegalStateException("native-peer-not-admitted");
        promotionIndeterminate = true;
        // Old canonical peer is muted but stays in peers until closePeer removes it.
        if (peer != null) peer.presentation(false, playbackVolume);
        peer = target;
        peerId = identity;
        prospectivePeerId = "";
        // Canonical track ids are copied from the promoted peer's attachment slots.
        videoId = attachments.get(identity)[0];
        audioId = attachments.get(identity)[1];
        target.presentation(true, playbackVolume);
        promotionIndeterminate = false;
      });
    });
  }
  EglBase.Context eglContext() { return engine.eglContext(); }
  boolean retired() { return retired.get(); }
  CompletableFuture<NativeCallMedia.Track> track(String id) {
    return command(() -> CompletableFuture.completedFuture(media.require(id)));
  }
  CompletableFuture<JSONObject> codecSupport(JSONObject message) {
    return command(() -> CompletableFuture.completedFuture(engine.codecSupport(message)));
  }
  CompletableFuture<NativeCallMedia.Track> screen(Intent permission, Consumer<String> publish, Runnable system) {
    // Id is generated before queuing so the publish callback and the track-ended event carry the
    // same value.
    String screenId = "aegis-screen-" + UUID.randomUUID();
    return command(() -> CompletableFuture.completedFuture(media.screen(screenId, permission, () -> publish.accept(screenId), () -> {
      // track-ended is suppressed after retirement, a JSON failure is reported as
      // native-screen-event, and system always runs.
      try { if (!retired.get()) listener.media("track-ended", new JSONObject().put("id", screenId)); }
      catch (Exception error) { listener.error("native-screen-event"); }
      finally { system.run(); }
    })));
  }
  CompletableFuture<Void> stopScreen() {
    return command(() -> {
      String screenId = media.screenId();
      // No screen capture is active.
      if (screenId.isEmpty()) return CompletableFuture.completedFuture(null);
      // Withdraws the screen track from every peer sending it before media releases it.
      return releaseResource(screenId);
    });
  }
  CompletableFuture<Void> volume(double value) {
    return command(() -> {
      // Stored so later peers start at this volume; only the canonical peer is presented.
      playbackVolume = value;
      for (var entry : peers.entrySet()) entry.getValue().presentation(entry.getKey().equals(peerId), value);
      return CompletableFuture.completedFuture(null);
    });
  }
  CompletableFuture<JSONArray> snapshot() {
    return command(() -> CompletableFuture.completedFuture(media.snapshot()));
  }
  private <T> CompletableFuture<T> withPeer(String identity,
                                            Function<NativeCallPeer, CompletableFuture<T>> operation) {
    return command(() -> {
      NativeCallPeer target = peers.get(identity);
      if (target == null) throw new IllegalStateException("native-peer-retired");
      return operation.apply(target);
    });
  }
  CompletableFuture<Void> closePeer(String identity) {
    return command(() -> {
      // Removal comes first, making the peer's listener stop forwarding events; an unknown
      // identity is a successful no-op.
      NativeCallPeer target = peers.remove(identity);
      if (target == null) return CompletableFuture.completedFuture(null);
      attachments.remove(identity);
      listener.peerChanged(identity);
      AtomicInteger pending = outgoingBytes.get(identity);
      // With bytes still in flight the entry is kept, and send's completion removes it once its
      // count reaches zero.
      if (pending != null && pending.get() == 0) outgoingBytes.remove(identity, pending);
      if (peerId.equals(identity)) { peer = null; peerId = ""; videoId = ""; audioId = ""; }
      if (prospectivePeerId.equals(identity)) prospectivePeerId = "";
      RuntimeException fault = null;
      // A detach failure is held until the peer has closed, then rethrown with any close error
      // suppressed into it.
      try { media.detachRemote(identity); } catch (RuntimeException error) { fault = error; }
      RuntimeException detachFault = fault;
      return target.close().handle((ignored, error) -> {
        if (detachFault != null) {
          if (error != null) detachFault.addSuppressed(error);
          throw detachFault;
        }
        if (error != null) throw new java.util.concurrent.CompletionException(error);
        return null;
      });
    });
  }
  CompletableFuture<JSONObject> describe(String id) {
    return command(() -> {
      NativeCallMedia.Track track = media.require(id);
      JSONObject value = track.describe();
      try {
        // Microphone tracks also get the engine's recording diagnostics under "recording".
        if (track.microphone != null) value.put("recording", engine.audioDiagnostics());
      } catch (Exception error) {
        throw new IllegalStateException("native-audio-description", error);
      }
      return CompletableFuture.completedFuture(value);
    });
  }
  CompletableFuture<JSONObject> constraints(String id, JSONObject request) {
    return command(() -> {
      NativeCallMedia.Track track = media.require(id);
      if (track.camera == null) throw new IllegalArgumentException("native-camera-track");
      JSONObject current = track.camera.stats();
      // Missing fields keep the current requested values. Example: current 1280x720 at 30 and
      // request {"frameRate":15} gives 1280, 720, 15; only fps differs, so the format changes.
      int width = request.optInt("width", current.optInt("requestedWidth"));
      int height = request.optInt("height", current.optInt("requestedHeight"));
      int fps = request.optInt("frameRate", current.optInt("requestedFps"));
      // Allowed ranges: width 160 to 3840, height 120 to 3840, frame rate 1 to 120.
      if (width < 160 || width > 3840 || height < 120 || height > 3840 || fps < 1 || fps > 120)
        throw new IllegalArgumentException("native-camera-format");
      if (width != current.optInt("requestedWidth") || height != current.optInt("requestedHeight") ||
          fps != current.optInt("requestedFps"))
        track.camera.changeFormat(width, height, fps);
      // Zoom applies only when the key is present; a non-numeric value falls back to 1.
      if (request.has("zoom")) track.camera.setZoom((float) request.optDouble("zoom", 1d));
      return CompletableFuture.completedFuture(track.describe());
    });
  }
  CompletableFuture<?> peerCommand(String id, String operation, JSONObject message) {
    // Looked up now only to take the admission ticket; the queued command resolves the peer again.
    NativeCallPeer target = peers.get(id);
    long epoch = message.optLong("epoch", -1L);
    String identity = message.optString("identity", "");
    // The admission ticket is taken now, in call order, not when the queued command runs. With no
    // peer of that id the ticket stays -1 and the command fails as retired.
    long ticket = "admission".equals(operation) && target != null ?
        target.admissionTicket(message.optBoolean("open", false), epoch, identity) : -1L;
    // Each branch is widened to Object so the switch has one result type; an unknown operation
    // fails inside the command as native-peer-command.
    return withPeer(id, peer -> switch (operation) {
      case "offer" -> peer.createDescription(true).thenApply(value -> (Object) value);
      case "answer" -> peer.createDescription(false).thenApply(value -> (Object) value);
      case "localDescription" -> peer.applyLocalDescription(new org.webrtc.SessionDescription(
          org.webrtc.SessionDescription.Type.fromCanonicalForm(message.optString("type")),
          message.optString("sdp"))).thenApply(value -> (Object) value);
      case "remoteDescription" -> peer.remoteDescription(new org.webrtc.SessionDescription(
          org.webrtc.SessionDescription.Type.fromCanonicalForm(message.optString("type")),
          message.optString("sdp"))).thenApply(value -> (Object) value);
      case "candidate" -> peer.candidate(new org.webrtc.IceCandidate(
          message.optString("sdpMid"), message.optInt("sdpMLineIndex"), message.optString("candidate")))
          .thenApply(value -> (Object) value);
      case "stats" -> peer.stats().thenApply(value -> (Object) value);
      case "admissionState" -> peer.admissionState().thenApply(value -> (Object) value);
      case "directionalVideo" -> peer.directionalVideo().thenApply(value -> (Object) value);
      case "directionalVideoState" -> peer.directionalVideoState().thenApply(value -> (Object) value);
      case "getParameters" -> peer.senderParameters(message.optString("kind"))
          .thenApply(value -> (Object) value);
      case "setParameters" -> peer.senderParameters(message.optString("kind"),
          message.optJSONObject("parameters")).thenApply(value -> (Object) value);
      case "codecPreferences" -> peer.codecPreferences(message.optString("kind"),
          message.optString("role"), message.optJSONArray("codecs")).thenApply(value -> (Object) value);
      case "restartIce" -> peer.restartIce().thenApply(value -> (Object) value);
      case "admission" -> peer.admission(message.optBoolean("open", false), epoch,
          identity, ticket).thenApply(value -> (Object) value);
      case "dataChannel" -> peer.createDataChannel().thenApply(value -> (Object) value);
      case "closeData" -> peer.closeDataChannel().thenApply(value -> (Object) value);
      default -> throw new IllegalArgumentException("native-peer-command");
    });
  }
  /**
   * Targets the canonical peer id as read at call time.
   */
  CompletableFuture<Void> replace(String kind, String id) { return replace(peerId, kind, id); }
  CompletableFuture<Void> replace(String owner, String kind, String id) {
    return withPeer(owner, peer -> {
      if (!"video".equals(kind) && !"audio".equals(kind))
        throw new IllegalArgumentException("native-track-kind");
      // An empty id detaches the slot; otherwise the track must be local and of the requested
      // kind.
      NativeCallMedia.Track track = id.isEmpty() ? null : media.require(id);
      if (track != null && (track.remote || !kind.equals(track.kind)))
        throw new IllegalArgumentException("native-track-source");
      if (track != null && track.camera != null && "video".equals(kind))
        peer.videoEnabled((VideoTrack) track.value, track.enabled);
      return ("video".equals(kind) ?
          peer.replaceVideo(track == null ? null : (VideoTrack) track.value,
              track == null ? null : media.calibration(track)) :
          peer.replaceAudio(track == null ? null : (AudioTrack) track.value,
              track == null ? null : media.audioCalibration(track))).thenRun(() -> {
        // Slot 0 is video and slot 1 audio; ids are recorded only after the sender switch
        // succeeds, and mirrored into the canonical ids for the canonical peer.
        attachments.get(owner)["video".equals(kind) ? 0 : 1] = id;
        if (peerId.equals(owner)) {
          if ("video".equals(kind)) videoId = id; else audioId = id;
        }
      });
    });
  }
  CompletableFuture<Void> release(String id) { return release(id, ""); }
  /**
   * The peerId parameter shadows the field; when non-empty the peer must still be owned, when
   * empty no check is made.
   */
  CompletableFuture<Void> release(String id, String peerId) {
    return command(() -> {
      if (!peerId.isEmpty() && !ownsPeer(peerId)) throw new IllegalStateException("native-peer-retired");
      return releaseResource(id);
    });
  }
  /**
   * Clears the id from every peer slot holding it by replacing that sender with null;
   * media.release runs only after every withdrawal succeeds.
   */
  private CompletableFuture<Void> releaseResource(String id) {
    java.util.List<CompletableFuture<Void>> withdrawals = new java.util.ArrayList<>();
    for (var entry : attachments.entrySet()) {
      // attachments and peers share keys, since both are filled and cleared together.
      NativeCallPeer attached = peers.get(entry.getKey());
      String[] slots = entry.getValue();
      if (id.equals(slots[0]))
        withdrawals.add(attached.replaceVideo(null).thenRun(() -> slots[0] = ""));
      if (id.equals(slots[1]))
        withdrawals.add(attached.replaceAudio(null).thenRun(() -> slots[1] = ""));
    }
    return CompletableFuture.allOf(withdrawals.toArray(new CompletableFuture[0])).thenRun(() -> {
      if (id.equals(videoId)) videoId = "";
      if (id.equals(audioId)) audioId = "";
      media.release(id);
    });
  }
  CompletableFuture<JSONObject> enabled(String id, boolean enabled) {
    return enabled(id, "", enabled);
  }
  /**
   * The peerId parameter only checks ownership; the routing below uses the canonical peer field.
   */
  CompletableFuture<JSONObject> enabled(String id, String peerId, boolean enabled) {
    return command(() -> {
      if (!peerId.isEmpty() && !ownsPeer(peerId)) throw new IllegalStateException("native-peer-retired");
      NativeCallMedia.Track track = media.require(id);
      // With a canonical peer, video tracks are toggled through its sender and the flag set
      // directly; other tracks go through media.
      if (peer != null && track.value instanceof VideoTrack) {
        peer.videoEnabled((VideoTrack) track.value, enabled);
        track.enabled = enabled;
      }
      else media.enabled(id, enabled);
      return CompletableFuture.completedFuture(track.describe());
    });
  }
  CompletableFuture<org.webrtc.SessionDescription> createDescription(boolean offer) {
    // These methods act on the canonical peer as resolved when the command runs, failing with
    // native-call-peer-missing when there is none.
    return command(() -> peer().createDescription(offer));
  }
  CompletableFuture<Void> localDescription(org.webrtc.SessionDescription value) {
    return command(() -> peer().applyLocalDescription(value));
  }
  CompletableFuture<Void> remoteDescription(org.webrtc.SessionDescription value) {
    return command(() -> peer().remoteDescription(value));
  }
  CompletableFuture<Void> candidate(org.webrtc.IceCandidate value) {
    return command(() -> peer().candidate(value));
  }
  CompletableFuture<RTCStatsReport> stats() { return command(() -> peer().stats()); }
  CompletableFuture<Boolean> send(byte[] message, boolean binary) { return send(peerId, message, binary); }
  CompletableFuture<Boolean> send(String owner, byte[] message, boolean binary) {
    // Null or oversized messages fail; a full buffer instead returns false, so callers can tell
    // overload apart from misuse.
    if (message == null || message.length > NativeCallPeer.MAX_MESSAGE_BYTES) {
      CompletableFuture<Boolean> invalid = new CompletableFuture<>();
      invalid.completeExceptionally(new IllegalArgumentException("native-call-message-size"));
      return invalid;
    }
    if (!ownsPeer(owner)) return CompletableFuture.failedFuture(new IllegalStateException("native-peer-retired"));
    AtomicInteger pending = outgoingBytes.computeIfAbsent(owner, ignored -> new AtomicInteger());
    // The reservation is added first and undone on overflow, so concurrent senders cannot both
    // pass the per-peer budget.
    if (pending.addAndGet(message.length) > NativeCallPeer.MAX_BUFFERED_BYTES) { pending.addAndGet(-message.length); return CompletableFuture.completedFuture(false); }
    // The queued payload is a copy, so later changes by the caller do not alter what is sent.
    byte[] copy = message.clone();
    // Bytes still queued for sending are budgeted per peer.
    return withPeer(owner, peer -> peer.send(copy, binary)).whenComplete((ignored, error) -> {
      // The reservation is released on any outcome; the entry is dropped once empty if the peer is
      // gone.
      if (pending.addAndGet(-copy.length) == 0 && !ownsPeer(owner)) outgoingBytes.remove(owner, pending);
    });
  }
  CompletableFuture<Void> close() {
    // Repeated calls return the same retirement future without starting cleanup again.
    if (!retired.compareAndSet(false, true)) return retirement;
    // Pending commands fail at once rather than waiting for teardown.
    for (CompletableFuture<?> operation : pending)
      operation.completeExceptionally(retiredError());
    try {
      engine.executeAsync(() -> {
        Throwable mediaFault = null;
        // Capture is stopped and remote sinks detached before peers close; the first fault is kept
        // and later ones are suppressed into it.
        try { media.stopCapture(); } catch (Exception error) { mediaFault = error; }
        try { media.detachRemote(); } catch (Exception error) {
          if (mediaFault == null) mediaFault = error; else mediaFault.addSuppressed(error);
        }
        Throwable cleanupFault = mediaFault;
        CompletableFuture.allOf(peers.values().stream().map(NativeCallPeer::close)
            .toArray(CompletableFuture[]::new)).whenComplete((cleanup, failure) -> {
          // A media fault takes precedence over a peer close failure, which is then attached as
          // suppressed.
          Throwable resourceFault = cleanupFault == null ? failure : cleanupFault;
          if (cleanupFault != null && failure != null) cleanupFault.addSuppressed(failure);
          try { media.dispose(); }
          catch (Exception error) { if (resourceFault == null) resourceFault = error; else resourceFault.addSuppressed(error); }
          Throwable finalFault = resourceFault;
          // The engine is disposed last, after media, and retirement completes only once engine
          // disposal finishes, failing with the first recorded fault.
          engine.disposeAsync().whenComplete((ignored, engineFault) -> {
            Throwable disposalFailure = finalFault == null ? engineFault : finalFault;
            if (finalFault != null && engineFault != null) finalFault.addSuppressed(engineFault);
            if (disposalFailure == null) retirement.complete(null);
            else retirement.completeExceptionally(disposalFailure);
          });
        });
      });
    } catch (RuntimeException error) { retirement.completeExceptionally(error); }
    return retirement;
  }
  private static IllegalStateException retiredError() {
    return new IllegalStateException("native-call-retired");
  }
}
