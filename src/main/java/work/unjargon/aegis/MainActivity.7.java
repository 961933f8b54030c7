package work.unjargon.aegis;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private volatile WebMessagePortCompat nativeBridgePort;
    private CallForegroundService primaryService;
    private NativeCallSession primaryCall;
    private final Map<String, NativeVideoSlot> nativeVideoSlots = new HashMap<>();
    /**
     * Starts completed so waiting on retirement before any call has begun does not block.
     */
    private CompletableFuture<Void> primaryRetirement = CompletableFuture.completedFuture(null);
    private boolean callActive;
    private volatile int nativeCallGeneration;
    private volatile String nativeBridgeSession = "";
    private final AtomicInteger nativeDataBytes = new AtomicInteger();
    private final ConcurrentHashMap<Integer, NativePendingFrame> nativeDataPending = new ConcurrentHashMap<>();
    private final Map<Object, NativeCallOwner> nativeRequestOwners = new ConcurrentHashMap<>();
    private Object pendingNativeMediaPermissionRequestId;
    private String pendingNativeMediaPermissionBridgeSession = "";
    private NativeCallOwner pendingNativeMediaPermissionOwner;
    private NativeCallSession pendingPrimaryScreen;
    private Object pendingScreenShareRequestId;
    private String pendingScreenShareBridgeSession = "";
    private String pendingScreenShareCodec = "";
    private String pendingScreenShareCodecSignature = "";
    private int pendingScreenShareMaxBitrateBps;
    private int pendingScreenShareMaxFramerate;
    private Intent pendingScreenProjectionData;
    private NativeCallOwner pendingScreenPermissionOwner;
    private NativeScreenShareSession nativeScreenShare;
    private String screenShareServiceOwner = "";
    private NativeCameraSession nativeCamera;
    private NativeMicrophoneSession nativeMicrophone;
    private NativeAudioPlaybackSession nativeAudioPlayback;

    /**
     * Snapshot of the bridge session and call generation taken at construction; current() turns
     * false once the port is gone or either value moves on, so late callbacks from an older page
     * or call are dropped.
     */
    private final class NativeCallOwner {
        final String document = nativeBridgeSession;
        final int generation = nativeCallGeneration;

        boolean current() {
            return nativeBridgePort != null && document.equals(nativeBridgeSession)
                && generation == nativeCallGeneration;
        }
    }

    /**
     * Only one media permission request may be pending. If nothing is missing, call ownership
     * begins and the reply is sent at once without prompting.
     */
    private void beginNativeMediaPermissionRequest(Object requestId) {
        if (pendingNativeMediaPermissionOwner != null || pendingNativeMediaPermissionRequestId != null) {
            throw new IllegalStateException("media-permission-pending");
        }
        var missing = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so it is only asked for
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (missing.isEmpty()) {
            beginCallOwnership();
            sendNativeBridgeReply(requestId, true, true, "");
            return;
        }
        pendingNativeMediaPermissionRequestId = requestId;
        pendingNativeMediaPermissionBridgeSession = nativeBridgeSession;
        pendingNativeMediaPermissionOwner = new NativeCallOwner();
        beginNativePromptTransition();
        try {
            requestPermissions(missing.toArray(new String[0]), 4007);
        } catch (Exception failure) {
            pendingNativeMediaPermissionOwner = null;
            cancelNativePromptTransition();
            clearPendingNativeMediaPermission("media-permission-unavailable");
        }
    }

    /**
     * All pending fields are cleared before any check, so a stale or ignored result never blocks
     * the next media permission request.
     */
    private void finishNativeMediaPermissionRequest(int[] grants) {
        var requestId = pendingNativeMediaPermissionRequestId;
        var bridgeSession = pendingNativeMediaPermissionBridgeSession;
        var owner = pendingNativeMediaPermissionOwner;
        pendingNativeMediaPermissionOwner = null;
        pendingNativeMediaPermissionRequestId = null;
        pendingNativeMediaPermissionBridgeSession = "";
        if (owner == null || !owner.current() || requestId == null
            || !bridgeSession.equals(nativeBridgeSession) || nativeBridgePort == null
            || !nativeRequestCurrent(requestId)) {
            return;
        }
        // An empty grants array (an interrupted prompt) counts as denied. Camera and microphone
        // are re-read from checkSelfPermission rather than trusted from grants, and
        // BLUETOOTH_CONNECT is not required here.
        var complete = grants.length > 0
            && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        if (complete) {
            beginCallOwnership();
            sendNativeBridgeReply(requestId, true, true, "");
            return;
        }
        sendNativeBridgeReply(requestId, false, JSONObject.NULL, "media-permission-denied");
    }

    private void clearPendingNativeMediaPermission(String error) {
        var requestId = pendingNativeMediaPermissionRequestId;
        pendingNativeMediaPermissionRequestId = null;
        pendingNativeMediaPermissionBridgeSession = "";
        if (requestId != null) {
            sendNativeBridgeReply(requestId, false, JSONObject.NULL, error);
        }
    }

    /**
     * Owner is bound to the session and generation now, not when the UI thread runs, so an event
     * queued before a page reload is dropped.
     */
    private void sendNativeBridgeEvent(String name, JSONObject payload) {
        sendOwnedNativeBridgeEvent(new NativeCallOwner(), name, payload);
    }

    private boolean nativeRequestCurrent(Object requestId) {
        var owner = requestId == null ? null : nativeRequestOwners.get(requestId);
        return owner != null && owner.current();
    }

    private void sendOwnedNativeBridgeEvent(NativeCallOwner owner, String name, JSONObject payload) {
        runOnUiThread(() -> {
            // All port access happens on the UI thread after this check. Post failures are ignored
            // because the page may already be gone.
            if (!owner.current()) {
                return;
            }
            try {
                var message = new JSONObject();
                message.put("v", 1);
                message.put("session", nativeBridgeSession);
                message.put("generation", owner.generation);
                message.put("type", "event");
                message.put("name", name);
                message.put("payload", payload == null ? new JSONObject() : payload);
                nativeBridgePort.postMessage(new WebMessageCompat(message.toString()));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Dropped also when the camera session was stopped or replaced, compared by id, so events from
     * an old camera never reach the page.
     */
    private void sendCameraBridgeEvent(
        String name,
        JSONObject payload,
        String bridgeSession,
        int generation,
        String cameraId
    ) {
        runOnUiThread(() -> {
            var session = nativeCamera;
            if (nativeBridgePort == null || !bridgeSession.equals(nativeBridgeSession)
                || generation != nativeCallGeneration || session == null
                || !session.id().equals(cameraId)) {
                return;
            }
            try {
                var message = new JSONObject();
                message.put("v", 1);
                message.put("session", nativeBridgeSession);
                message.put("generation", generation);
                message.put("type", "event");
                message.put("name", name);
                message.put("payload", payload == null ? new JSONObject() : payload);
                nativeBridgePort.postMessage(new WebMessageCompat(message.toString()));
            } catch (Exception ignored) {
            }
        });
    }

    private void beginNativeScreenShareRequest(Object requestId, JSONObject request) {
        beginNativeScreenShareRequest(requestId, request, null);
    }

    private void beginNativeScreenShareRequest(
        Object requestId,
        JSONObject request,
        NativeCallSession captureInput
    ) {
        if (!callActive) {
            throw new IllegalStateException("screen-share-requires-call");
        }
        // A share already running is answered with its id instead of starting a second one;
        // failures building that reply are ignored.
        if (nativeScreenShare != null) {
            try {
                sendNativeBridgeReply(
                    requestId,
                    true,
                    new JSONObject().put("session", nativeScreenShare.id()),
                    ""
                );
            } catch (Exception ignored) {
            }
            return;
        }
        // Only one screen share request may await the system prompt or service start.
        if (pendingScreenPermissionOwner != null || pendingScreenShareRequestId != null) {
            throw new IllegalStateException("screen-share-pending");
        }
        var codec = request.optString("preferredCodec", "").trim();
        var codecSignature = request.optString("preferredCodecSignature", "").trim();
        var maxBitrateBps = request.optInt("maxBitrateBps", 0);
        var maxFramerate = request.optInt("maxFramerate", 0);
        // The policy is checked only for a standalone share. Missing fields fall back to "" and 0
        // and so fail: the codec must be 1-16 chars after trimming, the signature 1-1024 chars,
        // the bitrate at least 0 (0 allowed) and the framerate 1-60.
        if (captureInput == null
            && (codec.isEmpty() || codec.length() > 16
            || codecSignature.isEmpty() || codecSignature.length() > 1024
            || maxBitrateBps < 0 || maxFramerate < 1 || maxFramerate > 60)) {
            throw new IllegalArgumentException("screen-share-policy");
        }
        // Pending state is filled in before the system service lookup, so clearPendingScreenShare
        // can still reply to this request id on failure.
        pendingPrimaryScreen = captureInput;
        pendingScreenShareRequestId = requestId;
        // The service owner token joins session, generation and request id, e.g. "s1", 2 and 9
        // give "s1:2:9". Start and stop calls carry it, so each capture names its own service use.
        screenShareServiceOwner = nativeBridgeSession + ":" + nativeCallGeneration
            + ":" + requestId;
        pendingScreenShareBridgeSession = nativeBridgeSession;
        pendingScreenShareCodec = codec;
        pendingScreenShareCodecSignature = codecSignature;
        pendingScreenShareMaxBitrateBps = maxBitrateBps;
        pendingScreenShareMaxFramerate = maxFramerate;
        var projections = getSystemService(MediaProjectionManager.class);
        if (projections == null) {
            clearPendingScreenShare("screen-share-unavailable");
            return;
        }
        try {
            // From API 34 the capture intent is tied to the default display config.
            var intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? projections.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay()
            )
                : projections.createScreenCaptureIntent();
            beginNativePromptTransition();
            pendingScreenPermissionOwner = new NativeCallOwner();
            startActivityForResult(intent, 4004);
        } catch (Exception failure) {
            pendingScreenPermissionOwner = null;
            cancelNativePromptTransition();
            clearPendingScreenShare("screen-share-unavailable");
        }
    }

    /**
     * The owner is taken and cleared first, so a second result for the same prompt finds nothing
     * pending and returns early.
     */
    private void finishScreenSharePermission(int resultCode, Intent data) {
        var owner = pendingScreenPermissionOwner;
        pendingScreenPermissionOwner = null;
        if (pendingScreenShareRequestId == null) {
            return;
        }
        if (owner == null || !owner.current()) {
            clearPendingScreenShare("screen-share-stale");
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            clearPendingScreenShare("screen-share-denied");
            return;
        }
        if (!nativeRequestCurrent(pendingScreenShareRequestId)
            || !pendingScreenShareBridgeSession.equals(nativeBridgeSession)
            || nativeBridgePort == null || !callActive) {
            clearPendingScreenShare("screen-share-stale");
            return;
        }
        // Projection data is stored before the service starts. clearPendingScreenShare uses its
        // presence to know the service must be stopped.
        try {
            pendingScreenProjectionData = data;
            ScreenShareForegroundService.start(this, screenShareServiceOwner);
        } catch (Exception failure) {
            clearPendingScreenShare("screen-share-start-failed");
        }
    }

    /**
     * Runs once the foreground service has started. The pending values are read first and cleared
     * only after the request is confirmed current, so a stale start still replies through
     * clearPendingScreenShare.
     */
    private void completeNativeScreenShareStart() {
        var requestId = pendingScreenShareRequestId;
        var projectionData = pendingScreenProjectionData;
        var codec = pendingScreenShareCodec;
        var codecSignature = pendingScreenShareCodecSignature;
        var maxBitrateBps = pendingScreenShareMaxBitrateBps;
        var maxFramerate = pendingScreenShareMaxFramerate;
        var captureInput = pendingPrimaryScreen;
        if (requestId == null || projectionData == null) {
            return;
        }
        if (!nativeRequestCurrent(requestId)
            || !pendingScreenShareBridgeSession.equals(nativeBridgeSession)
            || nativeBridgePort == null || !callActive) {
            clearPendingScreenShare("screen-share-stale");
            return;
        }
        pendingScreenShareRequestId = null;
        pendingPrimaryScreen = null;
        pendingScreenShareBridgeSession = "";
        pendingScreenProjectionData = null;
        pendingScreenShareCodec = "";
        pendingScreenShareCodecSignature = "";
        pendingScreenShareMaxBitrateBps = 0;
        pendingScreenShareMaxFramerate = 0;
        if (captureInput != null) {
            var captureOwner = new NativeCallOwner();
            var serviceOwner = screenShareServiceOwner;
            // The primary call was replaced while the prompt or service start was pending, so this
            // capture input no longer belongs to any call.
            if (captureInput != primaryCall) {
                ScreenShareForegroundService.stop(this, serviceOwner);
                sendNativeBridgeReply(requestId, false, JSONObject.NULL, "screen-share-stale");
                return;
            }
            // On a revoked track, slots showing it are unbound before release, and only while this
            // call is still primary.
            captureInput.screen(projectionData, trackId -> runOnUiThread(() -> {
                if (primaryCall != captureInput) return;
                for (var media : nativeVideoSlots.values()) {
                    if (media.trackId().equals(trackId)) media.bind(null);
                }
                captureInput.release(trackId).exceptionally(failure -> {
                    Log.w("AegisCall", "Revoked screen release failed", failure);
                    return null;
                });
            }), () -> runOnUiThread(() -> {
                ScreenShareForegroundService.stop(this, serviceOwner);
                // A newer request may already have reserved the next owner;
                // only clear the owner while it is still this capture's.
                if (serviceOwner.equals(screenShareServiceOwner)) {
                    screenShareServiceOwner = "";
                }
            })).whenComplete((track, error) -> runOnUiThread(() -> {
                // The page or call moved on while capture started: the new track is released and
                // no reply is sent.
                if (!captureOwner.current() || primaryCall != captureInput) {
                    if (track != null) captureInput.release(track.id);
                    return;
                }
                if (error != null) {
                    ScreenShareForegroundService.stop(this, serviceOwner);
                    sendNativeBridgeReply(
                        requestId,
                        false,
                        JSONObject.NULL,
                        "screen-share-start-failed"
                    );
                    return;
                }
                sendNativeBridgeReply(requestId, true, track.describe(), "");
            }));
            return;
        }
        try {
            var session = new NativeScreenShareSession(
                this,
                nativeRtc(),
                projectionData,
                maxBitrateBps,
                maxFramerate,
                codec,
                codecSignature,
                new NativeScreenShareListener()
            );
            // Assigned before start(), so the catch block can stop a session that failed partway.
            nativeScreenShare = session;
            session.start();
            sendNativeBridgeReply(requestId, true, new JSONObject().put("session", session.id()), "");
        } catch (Exception failure) {
            var started = nativeScreenShare;
            nativeScreenShare = null;
            if (started != null) {
                try {
                    started.stop();
                } catch (Exception stopFailure) {
                    failure.addSuppressed(stopFailure);
                }
            }
            ScreenShareForegroundService.stop(this, screenShareServiceOwner);
            sendNativeBridgeReply(requestId, false, JSONObject.NULL, "screen-share-start-failed");
        }
    }

    private void clearPendingScreenShare(String error) {
        var requestId = pendingScreenShareRequestId;
        // The service only runs once projection data was stored, so it is stopped only in that
        // case.
        var stopService = pendingScreenProjectionData != null;
        pendingScreenShareRequestId = null;
        pendingPrimaryScreen = null;
        pendingScreenShareBridgeSession = "";
        pendingScreenProjectionData = null;
        pendingScreenShareCodec = "";
        pendingScreenShareCodecSignature = "";
        pendingScreenShareMaxBitrateBps = 0;
        pendingScreenShareMaxFramerate = 0;
        if (stopService) {
            ScreenShareForegroundService.stop(this, screenShareServiceOwner);
        }
        if (requestId != null) {
            sendNativeBridgeReply(requestId, false, JSONObject.NULL, error);
        }
    }

    private NativeScreenShareSession requireScreenSession(String session) {
        var active = nativeScreenShare;
        if (active == null || session == null || !active.id().equals(session)) {
            throw new IllegalArgumentException("screen-share-session");
        }
        return active;
    }

    /**
     * Covers both share paths: screen slots of the primary call are unbound before its screen
     * track is retired, then any standalone session is stopped.
     */
    private void stopNativeScreenShare() {
        var primary = primaryCall;
        if (primary != null) {
            for (var media : nativeVideoSlots.values()) {
                if (media.screen()) media.bind(null);
            }
            primary.stopScreen().exceptionally(failure -> {
                Log.w("AegisCall", "Screen retirement failed", failure);
                return null;
            });
        }
        var active = nativeScreenShare;
        nativeScreenShare = null;
        if (active != null) try { active.stop(); } catch (Exception ignored) {}
        ScreenShareForegroundService.stop(this, screenShareServiceOwner);
        screenShareServiceOwner = "";
    }

    private NativeCameraSession requireCameraSession(String session) {
        var active = nativeCamera;
        if (active == null || session == null || !active.id().equals(session)) {
            throw new IllegalArgumentException("camera-session");
        }
        return active;
    }

    /**
     * The field is cleared before stop(), so it reads null even if stop() throws. Stop failures
     * are ignored.
     */
    private void stopNativeCamera() {
        var active = nativeCamera;
        nativeCamera = null;
        if (active != null) {
            try {
                active.stop();
            } catch (Exception ignored) {
            }
        }
    }

    private NativeMicrophoneSession requireMicrophoneSession(String session) {
        var active = nativeMicrophone;
        if (active == null || session == null || !active.id().equals(session)) {
            throw new IllegalArgumentException("microphone-session");
        }
        return active;
    }

    /**
     * Cleared before stop() for the same reason; stop failures are ignored.
     */
    private void stopNativeMicrophone() {
        var active = nativeMicrophone;
        nativeMicrophone = null;
        if (active != null) {
            try {
                active.stop();
            } catch (Exception ignored) {
            }
        }
    }

    private NativeAudioPlaybackSession requireAudioPlaybackSession(String session) {
        var active = nativeAudioPlayback;
        if (active == null || session == null || !active.id().equals(session)) {
            throw new IllegalArgumentException("playback-session");
        }
        return active;
    }

    /**
     * Cleared before stop() for the same reason; stop failures are ignored.
     */
    private void stopNativeAudioPlayback() {
        var active = nativeAudioPlayback;
        nativeAudioPlayback = null;
        if (active != null) {
            try {
                active.stop();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Detaches the primary call and its pending data frames, then retires it
     * through the foreground service when one is bound.
     */
    private CompletableFuture<Void> retirePrimaryCall() {
        closeNativeVideoSlots();
        var retired = primaryCall;
        primaryCall = null;
        // The map and byte counter are reset together under the map's lock, so the counter never
        // outlives the frames it counts.
        synchronized (nativeDataPending) {
            nativeDataPending.clear();
            nativeDataBytes.set(0);
        }
        if (retired != null) {
            var service = primaryService;
            // With nothing to retire, the previous retirement future is kept, so callers can still
            // wait on the earlier call's teardown.
            primaryRetirement = service == null
                ? retired.close()
                : service.releasePrimary(retired);
        }
        // Only logs. The returned future is the original, so callers still see the failure.
        primaryRetirement.exceptionally(failure -> {
            Log.e("AegisCall", "Native session retirement failed", failure);
            return null;
        });
        return primaryRetirement;
    }

}
