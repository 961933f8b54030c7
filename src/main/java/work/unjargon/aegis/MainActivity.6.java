package work.unjargon.aegis;

import android.app.Activity;
import android.util.Log;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge entry point for the web page: requests arrive over one message port, are checked against
 * the current bridge session and call generation, and replies are routed only back to the owner
 * that was current when they arrived.
 */
public final class MainActivity extends Activity {
    private AudioRouteController audioRoutes;
    private Runnable cancelIncomingUnlock;
    private NativeCameraSession nativeCamera;
    private NativeMicrophoneSession nativeMicrophone;
    private NativeAudioPlaybackSession nativeAudioPlayback;
    private NativeTonePlayer nativeTones;
    /**
     * Port, session and generation are volatile because reply callbacks can read them from threads
     * other than the one that changes them.
     */
    private volatile WebMessagePortCompat nativeBridgePort;
    private volatile String nativeBridgeSession = "";
    private volatile int nativeCallGeneration;
    private int nativePrimaryRetiredGeneration = -1;
    /**
     * Concurrent because replies can be sent from callbacks on other threads while new requests
     * are being recorded.
     */
    private final Map<Object, NativeCallOwner> nativeRequestOwners = new ConcurrentHashMap<>();

    /**
     * Snapshot of the bridge session and call generation when a request was accepted. Its reply is
     * only delivered while both still match and a port exists.
     */
    private final class NativeCallOwner {
        final String document = nativeBridgeSession;
        final int generation = nativeCallGeneration;

        boolean current() {
            return nativeBridgePort != null && document.equals(nativeBridgeSession)
                    && generation == nativeCallGeneration;
        }
    }

    private void handleNativeBridgeMessage(WebMessagePortCompat port, String payload) {
        // Messages from any other port, and payloads over 524288 characters (512 * 1024), are
        // dropped with no reply.
        if (port == null || port != nativeBridgePort || payload == null || payload.length() > 512 * 1024) return;
        Object replyId = null;
        try {
            JSONObject request = new JSONObject(payload);
            Object id = request.opt("id");
            // Set before validation so the catch block has an id to answer. A request that fails
            // before its owner is recorded still gets no reply, because sendNativeBridgeReply
            // finds no owner for it.
            replyId = id;
            // Only protocol version 1 from the current bridge session is accepted.
            if (request.optInt("v", 0) != 1
                    || !nativeBridgeSession.equals(request.optString("session"))) {
                throw new IllegalArgumentException("bridge-session");
            }
            String method = request.optString("method");
            // A missing generation reads as -1, which every generation check below rejects.
            int generation = request.optInt("generation", -1);
            if (Log.isLoggable("AegisBridge", Log.DEBUG)) {
                Log.d("AegisBridge", "request " + id + " " + method + " generation=" + generation);
            }
            // Binding a generation sends no reply and records no owner. An equal generation is a
            // no-op, a lower one is rejected, and a higher one retires everything tied to the old
            // call.
            if ("bindCallGeneration".equals(method)) {
                if (generation < 0 || generation < nativeCallGeneration) {
                    throw new IllegalArgumentException("call-generation");
                }
                if (generation != nativeCallGeneration) {
                    // Read into a local first so the field cannot change between the null check
                    // and the call.
                    Runnable cancel = cancelIncomingUnlock;
                    if (cancel != null) cancel.run();
                    // Runs before the generation changes, so the primary call is retired while the
                    // old generation is still current.
                    retirePrimaryCall();
                    nativeCallGeneration = generation;
                    nativePrimaryRetiredGeneration = -1;
                    endCallOwnership();
                    // Pending replies from the old generation are dropped. current() would already
                    // reject them, but clearing also frees the map.
                    nativeRequestOwners.clear();
                    nativeTones.stopAll();
                    cancelNativeFileSave();
                    clearPendingNativeMediaPermission("call-retired");
                    clearPendingScreenShare("call-retired");
                    stopNativeScreenShare();
                    stopNativeCamera();
                    stopNativeMicrophone();
                    stopNativeAudioPlayback();
                }
                return;
            }
            // Every other method must carry exactly the current generation.
            if (generation != nativeCallGeneration || generation < 0) {
                throw new IllegalArgumentException("call-generation");
            }
            // Without an id, including a JSON null id, no owner is recorded and the request never
            // gets a reply. A repeated id replaces the earlier owner, so only the first reply for
            // that id is delivered.
            if (id != null && id != JSONObject.NULL) {
                nativeRequestOwners.put(id, new NativeCallOwner());
            }
            JSONObject params = request.optJSONObject("params");
            // Missing params are treated as an empty object, so the opt* defaults below apply.
            if (params == null) params = new JSONObject();

            // Methods prefixed with "call." go to the primary call handler.
            if (method.startsWith("call.")) {
                // substring(5) drops the five-character "call." prefix, for example "call.mute"
                // becomes "mute".
                handlePrimaryCallCommand(id, method.substring(5), params);
                return;
            }

            Object result;
            switch (method) {
                case "inviteVibration":
                    InviteVibration.set(this, params.optBoolean("active"));
                    result = true;
                    break;
                case "playTone":
                    nativeTones.play(params.optString("name"), params.optDouble("volume", 0d),
                            () -> sendNativeBridgeReply(id, true, true, ""));
                    return;
                case "stopTone":
                    nativeTones.stop(params.optString("name"));
                    result = true;
                    break;
                case "updateCallState": {
                    JSONObject state = params.optJSONObject("state");
                    updateCallState(state == null ? "{}" : state.toString());
                    result = true;
                    break;
                }
                case "updateFloatingLayout":
                    updateFloatingLayout(params);
                    result = true;
                    break;
                case "notifyMessage":
                    BackgroundMessageNotifier.post(this, params.optString("preview"));
                    result = true;
                    break;
                case "listAudioRoutes":
                    result = new JSONArray(audioRoutes());
                    break;
                case "setAudioRoute":
                    result = setAudioRoute(params.optString("id"));
                    break;
                case "share":
                    share(params.optString("title"), params.optString("text"), params.optString("url"));
                    result = true;
                    break;
                case "getVolumeCap":
                    result = getVolumeCap();
                    break;
                case "setVolumeCap":
                    // When value is absent the current cap is passed back in, so the cap stays
                    // unchanged.
                    setVolumeCap((float) params.optDouble("value", getVolumeCap()));
                    result = true;
                    break;
                case "getPushRegistration":
                    result = NativePushRegistry.registration(this);
                    break;
                case "registerContactPush":
                    NativePushRegistry.registerContact(this, params.optString("contact"),
                            params.optString("capability"), params.optString("name"));
                    result = true;
                    break;
                case "unregisterContactPush":
                    NativePushRegistry.unregisterContact(this, params.optString("contact"),
                            params.optString("capability"));
                    result = true;
                    break;
                case "requestNotificationPermission":
                    requestNotificationPermission();
                    result = NativePushRegistry.registration(this);
                    break;
                case "showIncomingCall":
                    AegisFirebaseMessagingService.showIncomingCall(this,
                            params.optString("contact"), params.optString("invitation"),
                            params.optString("action"), params.optString("title"));
                    result = true;
                    break;
                case "dismissIncomingCall":
                    AegisFirebaseMessagingService.cancelIncomingCall(this,
                            params.optString("contact"), params.optString("invitation"));
                    result = true;
                    break;
                case "requestMediaPermissions":
                    beginNativeMediaPermissionRequest(id);
                    return;
                case "unlockIncomingAnswer":
                    unlockIncomingAnswer(id, params);
                    return;
                case "saveFile":
                    beginNativeFileSave(id, params);
                    return;
                case "saveFileChunk":
                    appendNativeFileChunk(id, params);
                    return;
                case "finishSaveFile":
                    completeNativeFileSave(id, params);
                    return;
                case "cancelSaveFile":
                    requireSaveFileSession(params.optString("session"));
                    cancelNativeFileSave();
                    result = true;
                    break;
                case "listCameraLenses":
                    result = NativeCameraCatalog.inventory(this);
                    break;
                case "startMicrophone": {
                    // The existing microphone session is reused when present, so repeated starts
                    // return the same session id.
                    beginCallOwnership();
                    if (nativeMicrophone == null) {
                        nativeMicrophone = new NativeMicrophoneSession(nativeRtc(),
                                new NativeMicrophoneListener());
                    }
                    result = new JSONObject().put("session", nativeMicrophone.id());
                    break;
                }
                case "activateMicrophone":
                    requireMicrophoneSession(params.optString("session")).start();
                    result = true;
                    break;
                case "setMicrophoneAnswer":
                    requireMicrophoneSession(params.optString("session"))
                            .setAnswer(params.optString("sdp"));
                    result = true;
                    break;
                case "addMicrophoneCandidate":
                    requireMicrophoneSession(params.optString("session")).addRemoteCandidate(
                            params.optString("sdpMid"),
                            params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "stopMicrophone": {
                    String session = params.optString("session");
                    // An empty session stops whatever microphone is running. A non-empty one must
                    // pass requireMicrophoneSession first.
                    if (!session.isEmpty()) requireMicrophoneSession(session);
                    stopNativeMicrophone();
                    result = true;
                    break;
                }
                case "startAudioPlayback": {
                    // Any earlier playback session is stopped first, so every start returns a new
                    // session id.
                    stopNativeAudioPlayback();
                    nativeAudioPlayback = new NativeAudioPlaybackSession(nativeRtc(), (double) getVolumeCap(),
                            new NativeAudioPlaybackListener());
                    result = new JSONObject().put("session", nativeAudioPlayback.id());
                    break;
                }
                case "setAudioPlaybackOffer":
                    requireAudioPlaybackSession(params.optString("session"))
                            .setOffer(params.optString("sdp"));
                    result = true;
                    break;
                case "addAudioPlaybackCandidate":
                    requireAudioPlaybackSession(params.optString("session")).addRemoteCandidate(
                            params.optString("sdpMid"),
                            params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "stopAudioPlayback": {
                    String session = params.optString("session");
                    if (!session.isEmpty()) requireAudioPlaybackSession(session);
                    stopNativeAudioPlayback();
                    result = true;
                    break;
                }
                case "startCamera": {
                    // The old camera is stopped before the lens lookup, so it stays stopped even
                    // when the requested id is not found.
                    stopNativeCamera();
                    JSONArray inventory = NativeCameraCatalog.inventory(this);
                    String selected = params.optString("cameraId");
                    JSONObject selectedLens = null;
                    // Only ids listed in the current lens inventory are accepted. Anything else
                    // fails with "camera-id".
                    for (int i = 0; i < inventory.length(); i++) {
                        JSONObject candidate = inventory.optJSONObject(i);
                        if (candidate != null && selected.equals(candidate.optString("id"))) {
                            selectedLens = candidate;
                            break;
                        }
                    }
                    if (selectedLens == null) throw new IllegalArgumentException("camera-id");
                    // Lenses without zoom limits get a fixed zoom range of 1 to 1.
                    float minimum = (float) selectedLens.optDouble("minimumZoom", 1d);
                    float maximum = (float) selectedLens.optDouble("maximumZoom", 1d);
                    // Defaults are 1280x720 at 30 fps when the page omits them.
                    int width = params.optInt("width", 1280);
                    int height = params.optInt("height", 720);
                    int fps = params.optInt("fps", 30);
                    nativeCamera = new NativeCameraSession(this, nativeRtc(), selected, minimum, maximum,
                            width, height, fps, new NativeCameraListener(nativeCallGeneration));
                    // Reports the format the session actually uses, which is read back from the
                    // session rather than echoed from the request.
                    result = new JSONObject()
                            .put("session", nativeCamera.id())
                            .put("cameraId", selected)
                            .put("minimumZoom", minimum)
                            .put("maximumZoom", maximum)
                            .put("width", nativeCamera.width())
                            .put("height", nativeCamera.height())
                            .put("fps", nativeCamera.fps());
                    break;
                }
                case "activateCamera":
                    requireCameraSession(params.optString("session")).start();
                    result = true;
                    break;
                case "setCameraAnswer":
                    requireCameraSession(params.optString("session"))
                            .setAnswer(params.optString("sdp"));
                    result = true;
                    break;
                case "addCameraCandidate":
                    requireCameraSession(params.optString("session")).addRemoteCandidate(
                            params.optString("sdpMid"),
                            params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "startCameraDirect":
                    requireCameraSession(params.optString("session")).startDirect(
                            params.optString("operationId"),
                            params.optString("primaryToken"),
                            params.optInt("videoIntentRevision", -1),
                            params.optInt("videoAttachmentRevision", -1),
                            params.optInt("maxBitrateBps", 0),
                            params.optInt("maxFramerate", 0),
                            params.optString("preferredCodec"),
                            params.optString("preferredCodecSignature"),
                            params.optString("degradationPreference"));
                    result = true;
                    break;
                case "setCameraDirectAnswer":
                    requireCameraSession(params.optString("session")).setDirectAnswer(
                            params.optString("operationId"), params.optString("sdp"));
                    result = true;
                    break;
                case "addCameraDirectCandidate":
                    requireCameraSession(params.optString("session")).addDirectCandidate(
                            params.optString("operationId"),
                            params.optString("sdpMid"),
                            params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "stopCameraDirect":
                    requireCameraSession(params.optString("session")).stopDirect(
                            params.optString("operationId"));
                    result = true;
                    break;
                case "setCameraZoom": {
                    NativeCameraSession session = requireCameraSession(params.optString("session"));
                    session.setZoom((float) params.optDouble("zoom", 1d));
                    result = new JSONObject().put("zoom", session.zoom());
                    break;
                }
                case "setCameraFormat": {
                    NativeCameraSession session = requireCameraSession(params.optString("session"));
                    // Any field left out keeps the session's current value.
                    session.changeFormat(params.optInt("width", session.width()),
                            params.optInt("height", session.height()),
                            params.optInt("fps", session.fps()));
                    result = new JSONObject().put("width", session.width())
                            .put("height", session.height()).put("fps", session.fps());
                    break;
                }
                case "getCameraCaptureStats":
                    result = requireCameraSession(params.optString("session")).captureStats();
                    break;
                case "getCameraDirectStats": {
                    // Captures the bridge session at request time so the asynchronous reply
                    // carries it.
                    String reply = nativeBridgeSession;
                    requireCameraSession(params.optString("session")).directStats(
                            params.optString("operationId"),
                            statistics -> sendNativeBridgeReplyOnUiThread(
                                    reply, id, true, statistics, ""));
                    return;
                }
                case "stopCamera": {
                    String session = params.optString("session");
                    if (!session.isEmpty()) requireCameraSession(session);
                    stopNativeCamera();
                    result = true;
                    break;
                }
                case "startScreenShare":
                    beginNativeScreenShareRequest(id, params);
                    return;
                case "setScreenShareAnswer":
                    requireScreenSession(params.optString("session")).setAnswer(params.optString("sdp"));
                    result = true;
                    break;
                case "addScreenShareCandidate":
                    requireScreenSession(params.optString("session")).addRemoteCandidate(
                            params.optString("sdpMid"), params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "getScreenShareStats": {
                    String reply = nativeBridgeSession;
                    requireScreenSession(params.optString("session")).stats(
                            statistics -> sendNativeBridgeReplyOnUiThread(
                                    reply, id, true, statistics, ""));
                    return;
                }
                case "stopScreenShare": {
                    String session = params.optString("session");
                    if (!session.isEmpty()) requireScreenSession(session);
                    stopNativeScreenShare();
                    result = true;
                    break;
                }
                default:
                    // Reaches the catch block and is answered with error "unknown-method".
                    throw new IllegalArgumentException("unknown-method");
            }
            sendNativeBridgeReply(id, true, result, "");
        } catch (Exception error) {
            // Messages of IllegalArgumentException are passed to the page as error codes. Any
            // other exception is reported only as "native-error".
            sendNativeBridgeReply(replyId, false, JSONObject.NULL,
                    error instanceof IllegalArgumentException ? error.getMessage() : "native-error");
        }
    }

    /**
     * Sends at most one reply per recorded id: the owner is removed on first use, and the reply is
     * skipped when the owner is missing or no longer current.
     */
    private void sendNativeBridgeReply(Object id, boolean ok, Object value, String error) {
        if (nativeBridgePort == null || id == null || id == JSONObject.NULL) return;
        NativeCallOwner owner = nativeRequestOwners.remove(id);
        if (owner == null || !owner.current()) return;
        try {
            JSONObject response = new JSONObject();
            response.put("v", 1);
            response.put("session", nativeBridgeSession);
            // Echoes the generation the request was accepted under. current() has just confirmed
            // it equals the live one.
            response.put("generation", owner.generation);
            response.put("id", id);
            response.put("ok", ok);
            if (ok) response.put("result", value);
            else response.put("error", error == null ? "native-error" : error);
            nativeBridgePort.postMessage(new WebMessageCompat(response.toString()));
            if (Log.isLoggable("AegisBridge", Log.DEBUG)) {
                Log.d("AegisBridge", "reply " + id + " generation=" + owner.generation + " ok=" + ok);
            }
        } catch (Exception e) {
            // A failed delivery is only logged. The owner was already removed, so this id is not
            // retried.
            Log.e("AegisBridge", "Reply delivery failed", e);
        }
    }

}
