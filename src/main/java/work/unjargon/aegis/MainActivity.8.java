package work.unjargon.aegis;
import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

public final class MainActivity extends Activity {
  private AegisWebView webView;
  private AudioRouteController audioRoutes;
  private NativeCameraSession nativeCamera;
  private NativeScreenShareSession nativeScreenShare;
  private NativeMicrophoneSession nativeMicrophone;
  private NativeAudioPlaybackSession nativeAudioPlayback;
  private NativeRtcEngine nativeRtcEngine;
  private FrameLayout nativeVideoLayer;
  private CallForegroundService primaryService;
  private NativeCallSession primaryCall;
  private volatile int nativeCallGeneration;
  private final Map<String, Integer> nativeVideoRevisions = new HashMap<>();
  private final Map<String, NativeVideoSlot> nativeVideoSlots = new HashMap<>();
  private int nativePrimaryRetiredGeneration = -1;
  private volatile String nativeBridgeSession = "";
  private final ThreadLocal<String> deliveringNativePeer = new ThreadLocal<>();
  private final CompletableFuture<Void> primaryServiceReady = new CompletableFuture<>();
  private CompletableFuture<Void> primaryRetirement = CompletableFuture.completedFuture(null);
  private final AtomicInteger nativeDataBytes = new AtomicInteger();
  private final ConcurrentHashMap<Integer, NativePendingFrame> nativeDataPending =
    new ConcurrentHashMap<>();

  /**
   * Captures the bridge session and call generation at creation; current() turns false once the
   * bridge port is gone, the session string changes or the generation moves on, so late callbacks
   * for an older page or call are dropped.
   */
  private final class NativeCallOwner {
    final String document = nativeBridgeSession;
    final int generation = nativeCallGeneration;

    boolean current() {
      return nativeBridgePort != null && document.equals(nativeBridgeSession)
        && generation == nativeCallGeneration;
    }
  }

  private final class AegisWebView extends WebView {
    AegisWebView() { super(MainActivity.this); }

    @Override
    public boolean performClick() {
      super.performClick();
      if (inFloatingWindow) restoreFloatingCallWindow(true);
      return true;
    }
  }

  /**
   * The peer is chosen in this order: the payload's own "peer", then the peer being delivered on
   * this thread, then the call's main peer. Events for peers the call no longer owns are dropped;
   * an empty peer still passes.
   */
  private void primaryEvent(NativeCallOwner owner, String type, JSONObject payload) {
    try {
      NativeCallSession call = primaryCall;
      String active = deliveringNativePeer.get();
      if (call == null || !owner.current()) return;
      String peer = call.peerId();
      if (payload.has("peer")) peer = payload.optString("peer");
      else if (active != null) peer = active;
      if (!peer.isEmpty() && !call.ownsPeer(peer)) return;
      payload.put("peer", peer);
      sendOwnedNativeBridgeEvent(owner, "primary-" + type, payload);
    } catch (Exception cause) {
      Log.e("AegisCall", "Native event serialization failed", cause);
    }
  }

  /**
   * Turns JSON failures into unchecked exceptions so listener callbacks can build payloads without
   * declaring them.
   */
  private static JSONObject valueObject(String name, Object value) {
    try {
      return new JSONObject().put(name, value);
    } catch (Exception cause) {
      throw new IllegalArgumentException("native-event", cause);
    }
  }

  private NativeCallSession primaryCall() {
    if (primaryCall != null) return primaryCall;
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER))
      throw new IllegalStateException("native-binary-bridge-unavailable");
    // A native call cannot start while any of the separate camera, microphone, playback or screen
    // sessions is still held.
    if (nativeCamera != null || nativeMicrophone != null || nativeAudioPlayback != null
      || nativeScreenShare != null) throw new IllegalStateException("legacy-media-still-owned");
    NativeCallOwner owner = new NativeCallOwner();
    if (primaryService == null) throw new IllegalStateException("native-service-unavailable");
    // The key joins session and generation, for example "abc:3" for session "abc" at generation 3.
    primaryCall = primaryService.acquirePrimary(nativeBridgeSession + ":" + nativeCallGeneration,
      new NativeCallSession.Listener() {
        // Restores the outer peer after nested deliveries and removes the value when there was
        // none, so no peer stays attached to a reused thread.
        public void withPeer(String peer, Runnable delivery) {
          String previous = deliveringNativePeer.get();
          deliveringNativePeer.set(peer);
          try { delivery.run(); } finally {
            if (previous == null) deliveringNativePeer.remove();
            else deliveringNativePeer.set(previous);
          }
        }

        public void candidate(IceCandidate candidate) {
          JSONObject event = valueObject("candidate", candidate.sdp);
          try {
            event.put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex);
          } catch (Exception cause) { throw new IllegalStateException(cause); }
          primaryEvent(owner, "candidate", event);
        }
        public void connection(PeerConnection.PeerConnectionState state) {
          primaryEvent(owner, "connection", valueObject("state", state.toString().toLowerCase(
            Locale.ROOT)));
        }
        public void signaling(PeerConnection.SignalingState state) {
          // Enum names are lowercased and hyphenated, so HAVE_LOCAL_OFFER is sent as
          // "have-local-offer".
          primaryEvent(owner, "signaling", valueObject("state", state.toString().toLowerCase(
            Locale.ROOT).replace('_', '-')));
        }
        public void gathering(PeerConnection.IceGatheringState state) {
          primaryEvent(owner, "gathering", valueObject("state", state.toString().toLowerCase(
            Locale.ROOT)));
        }
        public void ice(PeerConnection.IceConnectionState state) {
          primaryEvent(owner, "ice", valueObject("state", state.toString().toLowerCase(
            Locale.ROOT)));
        }
        public void track(MediaStreamTrack track) {
          // Every audio track the call reports gets the volume cap as it stands at that moment.
          if (track instanceof AudioTrack) ((AudioTrack) track).setVolume(getVolumeCap());
        }
        public void dataState(DataChannel.State state, long bufferedAmount) {
          JSONObject event = valueObject("state", state.toString().toLowerCase(Locale.ROOT));
          try { event.put("bufferedAmount", bufferedAmount); } catch (Exception cause) {
            throw new IllegalStateException(cause);
          }
          primaryEvent(owner, "data", event);
        }
        public void message(byte[] payload, boolean binary) { postNativeData(owner, payload,
          binary); }
        public void error(String message) { primaryEvent(owner, "error", valueObject("error",
          message)); }
        public void media(String type, JSONObject payload) { primaryEvent(owner, type, payload); }
      }, nativeRtcEngine);
    // The engine is passed to the first acquisition only; later acquisitions pass null.
    nativeRtcEngine = null;
    return primaryCall;
  }

  private void handlePrimaryCallCommand(Object id, String action, JSONObject message)
    throws Exception {
    NativeCallOwner owner = new NativeCallOwner();
    if ("dataAck".equals(action)) {
      int sequence = message.optInt("sequence");
      // A missing, unknown or repeated sequence removes nothing and leaves the byte count
      // unchanged; a missing sequence reads as 0.
      synchronized (nativeDataPending) {
        NativePendingFrame frame = nativeDataPending.remove(sequence);
        if (frame != null) nativeDataBytes.addAndGet(-frame.size());
      }
      sendNativeBridgeReply(id, true, true, "");
      return;
    }
    CompletableFuture<?> operation;
    if ("close".equals(action)) {
      nativePrimaryRetiredGeneration = nativeCallGeneration;
      operation = retirePrimaryCall();
    } else {
      // After "close" the retired generation equals the current one. Teardown commands then
      // succeed as no-ops, and every other command fails until the generation changes.
      if (nativePrimaryRetiredGeneration == nativeCallGeneration) {
        if ("release".equals(action) || "closePeer".equals(action)) {
          sendNativeBridgeReply(id, true, true, "");
          return;
        }
        throw new IllegalStateException("native-call-retired");
      }
      // While the service is not bound, the command is replayed in full once binding settles. If
      // the ready future is already done and there is still no service, it fails at once.
      if (primaryService == null) {
        if (primaryServiceReady.isDone()) throw new IllegalStateException(
          "native-service-unavailable");
        primaryServiceReady.whenComplete((value, cause) -> runOnUiThread(() -> {
          if (!owner.current()) return;
          if (cause != null) sendNativeBridgeReply(id, false, JSONObject.NULL,
            "native-service-unavailable");
          else try {
            handlePrimaryCallCommand(id, action, message);
          } catch (Exception delivered) { sendNativeBridgeReply(id, false, JSONObject.NULL,
            delivered.getMessage()); }
        }));
        return;
      }
      // A new call must not be acquired while the previous one is still retiring, so the command
      // is replayed after retirement ends.
      if (!primaryRetirement.isDone()) {
        primaryRetirement.whenComplete((value, cause) -> runOnUiThread(() -> {
          if (!owner.current()) return;
          if (cause != null) sendNativeBridgeReply(id, false, JSONObject.NULL,
            cause.getMessage());
          else try {
            handlePrimaryCallCommand(id, action, message);
          } catch (Exception delivered) { sendNativeBridgeReply(id, false, JSONObject.NULL,
            delivered.getMessage()); }
        }));
        return;
      }
      // Retirement is already done here, so join never blocks; it rethrows if retirement failed.
      primaryRetirement.join();
      NativeCallSession call = primaryCall();
      switch (action) {
        case "replace":
          // A missing peer reads as "" for the ownership check, and getString below then throws.
          if (!call.ownsPeer(message.optString("peer"))) throw new IllegalStateException(
            "native-peer-retired");
          operation = call.replace(message.getString("peer"), message.getString("kind"),
            message.optString("id"));
          break;
        case "release":
          if (message.has("peer") && !call.ownsPeer(message.optString("peer")))
            throw new IllegalStateException("native-peer-retired");
          for (NativeVideoSlot slot : nativeVideoSlots.values())
            if (slot.trackId().equals(message.getString("id"))) slot.bind(null);
          operation = call.release(message.getString("id"), message.optString("peer"));
          break;
        case "closePeer":
          // Remote video slots are unbound only when the call's main peer is closed.
          if (call.peerId().equals(message.optString("peer"))) {
            for (NativeVideoSlot slot : nativeVideoSlots.values()) if (slot.remote()) slot.bind(null);
          }
          // remove(key, value) subtracts a frame's size only if this loop removed it, so a racing
          // dataAck cannot subtract the same frame twice.
          synchronized (nativeDataPending) {
            for (Map.Entry<Integer, NativePendingFrame> entry : nativeDataPending.entrySet())
              if (entry.getValue().peer().equals(message.optString("peer")) && nativeDataPending
                  .remove(entry.getKey(), entry.getValue()))
                nativeDataBytes.addAndGet(-entry.getValue().size());
          }
          operation = call.closePeer(message.getString("peer"));
          break;
        case "enabled": operation = call.enabled(message.getString("id"), message.optString(
          "peer"), message.getBoolean("enabled")); break;
        case "codecSupport": operation = call.codecSupport(message); break;
        case "constraints": operation = call.constraints(message.getString("id"), message
          .getJSONObject("constraints")); break;
        case "track": operation = call.describe(message.getString("id")); break;
        case "promotionState": operation = call.promotionState(message.getString("peer")); break;
        case "present":
          presentNativeVideo(id, owner, call, message);
          return;
        case "screen":
          beginNativeScreenShareRequest(id, message, call);
          return;
        case "camera": {
          JSONArray devices = NativeCameraCatalog.inventory(this);
          JSONObject device = null;
          for (int index = 0; index < devices.length(); index += 1) {
            JSONObject entry = devices.getJSONObject(index);
            // The requested deviceId must match an id in the current inventory; otherwise the
            // request is rejected.
            if (entry.optString("id").equals(message.optString("deviceId"))) {
              device = entry;
              break;
            }
          }
          if (device == null) throw new IllegalArgumentException("native-camera-device");
          int width = message.optInt("width", 1280), height = message.optInt("height", 720),
            frameRate = message.optInt("frameRate", 30);
          // Accepted ranges are width 160–3840, height 120–3840 and 1–120 fps. The defaults are
          // 1280x720 at 30 fps, and zoom defaults to 1 when the device gives none.
          if (width < 160 || width > 3840 || height < 120 || height > 3840 || frameRate < 1
            || frameRate > 120) throw new IllegalArgumentException("native-camera-format");
          operation = call.camera(device.getString("id"), (float) device.optDouble("minimumZoom",
            1d), (float) device.optDouble("maximumZoom", 1d), device.optString("facing"), width,
            height, frameRate).thenApply(NativeCallMedia.Track::describe);
          break;
        }
        case "microphone":
          operation = call.microphone().thenApply(NativeCallMedia.Track::describe);
          break;
        case "promotePeer":
          operation = call.promotePeer(message.getString("peer")).thenCompose(ignored -> {
            CompletableFuture<Void> result = new CompletableFuture<>();
            runOnUiThread(() -> {
              try {
                // Ownership steps run on the UI thread after promotion, and they fail if the call
                // was replaced or retired while promotion was pending.
                if (primaryCall != call || call.retired()) throw new IllegalStateException(
                  "native-peer-retired");
                beginCallOwnership();
                audioRoutes.resumeAudioFocus();
                result.complete(null);
              } catch (Exception ownershipFailure) {
                result.completeExceptionally(ownershipFailure);
              }
            });
            return result;
          });
          break;
        case "createPeer": {
          List<PeerConnection.IceServer> servers = new ArrayList<>();
          JSONArray entries = message.optJSONArray("iceServers");
          if (entries != null) for (int index = 0; index < entries.length(); index += 1) {
            Object raw = entries.getJSONObject(index).opt("urls");
            // A single "urls" string is wrapped so it is handled like a list.
            JSONArray urls = raw instanceof JSONArray
              ? (JSONArray) raw : new JSONArray().put(raw);
            for (int cursor = 0; cursor < urls.length(); cursor += 1) {
              String url = urls.getString(cursor);
              // Only STUN URLs are accepted. One URL of any other scheme rejects the whole
              // createPeer.
              if (!url.startsWith("stun:") && !url.startsWith("stuns:")) throw new
                IllegalArgumentException("native-direct-ice-only");
              servers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
          }
          operation = call.createPeer(message.getString("peer"), servers, false,
            message.optBoolean("prospective", false));
          break;
        }
        case "snapshot":
        case "presentation": {
          // Slot state is read on the UI thread before the asynchronous snapshot, so the reply
          // pairs tracks with the slots as they were at request time.
          JSONObject slots = new JSONObject();
          for (Map.Entry<String, NativeVideoSlot> entry : nativeVideoSlots.entrySet())
            slots.put(entry.getKey(), entry.getValue().snapshot());
          operation = "snapshot".equals(action) ? call.snapshot().thenApply(tracks -> {
            try {
              return new JSONObject().put("tracks", tracks)
                .put("presentation", slots).put("screenLock", call.screenLockState());
            } catch (Exception cause) { throw new IllegalStateException(cause); }
          }) : CompletableFuture.completedFuture(slots);
          break;
        }
        default:
          operation = call.peerCommand(message.getString("peer"), action, message);
          break;
      }
    }
    // Replies are posted on the UI thread and dropped if the owner is no longer current. A null
    // result is sent as true.
    operation.whenComplete((value, cause) -> runOnUiThread(() -> {
      if (!owner.current()) return;
      if (cause != null) sendNativeBridgeReply(id, false, JSONObject.NULL, cause.getMessage());
      else {
        try {
          Object reply = value == null ? Boolean.TRUE : value;
          if (value instanceof SessionDescription) reply = new JSONObject()
            .put("type", ((SessionDescription) value).type.canonicalForm())
            .put("sdp", ((SessionDescription) value).description);
          else if (value instanceof RTCStatsReport) {
            JSONArray stats = new JSONArray();
            reply = stats;
            for (RTCStats item : ((RTCStatsReport) value)
              .getStatsMap().values())
              stats.put(new JSONObject(item.getMembers()).put("id", item.getId())
                .put("type", item.getType()).put("timestamp", item.getTimestampUs() / 1000d));
          }
          sendNativeBridgeReply(id, true, reply, "");
        } catch (Exception delivered) {
          sendNativeBridgeReply(id, false, JSONObject.NULL, delivered.getMessage());
        }
      }
    }));
  }

  private void closeNativeVideoSlots() {
    for (NativeVideoSlot slot : nativeVideoSlots.values()) {
      // Each slot is closed on its own, so one failure does not leave later slots open.
      try { slot.close(); } catch (Exception cause) {
        Log.e("AegisCall", "Video surface retirement failed", cause);
      }
    }
    nativeVideoSlots.clear();
    nativeVideoRevisions.clear();
    if (nativeVideoLayer != null) nativeVideoLayer.removeAllViews();
    if (webView != null) webView.setBackgroundColor(Color.BLACK);
  }

}
