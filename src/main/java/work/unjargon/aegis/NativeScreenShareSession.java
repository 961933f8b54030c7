/*
 * Shares the device screen as a send-only WebRTC video stream to one remote peer, and leaves
 * signalling to the listener. The constructor builds and tunes the capture, peer connection and
 * sender. start() begins capture and creates the offer, which reaches the listener once it is set
 * locally. setAnswer() and addRemoteCandidate() feed the remote side back in, and remote
 * candidates that arrive before the answer are queued until it is applied. Public calls and SDP
 * callbacks share the object monitor and the stopped flag, and stop() hands native teardown to
 * engine.releaseAsync.
 */
package work.unjargon.aegis;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

final class NativeScreenShareSession {
    /**
     * Upper bound for each encoding's maximum frame rate in tuneSender; requested rates above it
     * are clamped down to it.
     */
    private static final int CAPTURE_FPS = 24;

    /**
     * Callbacks to the signalling side, each tagged with this session's id. fail() calls onError
     * just before it stops the session, and only the first stop() call sends onStopped.
     */
    interface Listener {
        void onOffer(String id, String sdp);
        void onCandidate(String id, IceCandidate candidate);
        void onState(String id, String state);
        void onError(String id, String reason);
        void onStopped(String id);
    }

    private final NativeRtcEngine engine;
    private final Listener listener;
    /**
     * Random per-session identifier, passed with every listener callback and written into the
     * stats output.
     */
    private final String id = UUID.randomUUID().toString();
    private final NativeScreenCapture capture;
    /**
     * Guarded by the monitor. It holds at most 128 candidates received before the answer is
     * applied, and it is cleared on flush or on stop.
     */
    private final List<IceCandidate> pendingRemoteCandidates = new ArrayList<>();
    private final int captureWidth;
    private final int captureHeight;
    private VideoTrack videoTrack;
    private PeerConnection peerConnection;
    private RtpSender sender;
    /**
     * Set only inside the remote-description success callback; once it is true, incoming
     * candidates go straight to the peer connection.
     */
    private boolean remoteDescriptionSet;
    /**
     * Volatile because observer callbacks read it without the monitor. It only ever changes from
     * false to true, inside stop().
     */
    private volatile boolean stopped;

    /**
     * Builds everything needed to send but starts neither capture nor signalling. Passing
     * this::stop to the capture lets the capture end the session. If anything in the try block
     * throws, the partly built peer connection and the capture are released through the engine and
     * the original exception is rethrown.
     */
    NativeScreenShareSession(Context context, NativeRtcEngine engine, Intent permission,
                             int maxBitrateBps, int maxFramesPerSecond, String videoCodec,
                             String codecSignature, Listener listener) {
        this.engine = engine;
        this.listener = listener;
        this.capture = new NativeScreenCapture(
            context,
            engine,
            "aegis-screen",
            permission,
            this::stop
        );
        captureWidth = capture.width;
        captureHeight = capture.height;
        videoTrack = capture.track();
        // One ICE server entry carries all three STUN URLs. No TURN server is configured here.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(
            Arrays.asList(PeerConnection.IceServer.builder(Arrays.asList(
                    "stun:stun.cloudflare.com:3478",
                    "stun:stun.l.google.com:19302",
                    "stun:stun1.l.google.com:19302"))
                .createIceServer())
        );
        // MAXBUNDLE carries all media over a single transport.
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        try {
            peerConnection =
                engine.peerConnectionFactory().createPeerConnection(configuration, new PeerObserver());
            // createPeerConnection returns null on failure; turning that into an exception routes
            // it through the cleanup below.
            if (peerConnection == null) throw new IllegalStateException("screen-peer-connection");
            sender = peerConnection.addTrack(videoTrack, Arrays.asList("aegis-native-screen"));
            if (sender == null) throw new IllegalStateException("screen-share-sender");
            // A rejected setParameters throws inside tuneSender, so it also aborts construction
            // and triggers the cleanup.
            tuneSender(sender, maxBitrateBps, maxFramesPerSecond);
            NativeVideoPolicy.applySharedCodecPolicy(
                engine, peerConnection, sender, videoCodec, codecSignature
            );
        } catch (RuntimeException constructionFailure) {
            // The partial peer is copied into a local so the release task holds its own reference,
            // and the fields are cleared.
            PeerConnection partialPeer = peerConnection; peerConnection = null; sender = null;
            engine.releaseAsync(() -> {
                // The peer is closed before it is disposed. Each step swallows its own failure, so
                // the capture is still disposed when peer teardown throws.
                if (partialPeer != null) try { partialPeer.close(); } catch (Exception ignored) {}
                if (partialPeer != null) try { partialPeer.dispose(); } catch (Exception ignored) {}
                try { capture.dispose(); } catch (Exception ignored) {}
            });
            throw constructionFailure;
        }
    }

    String id() { return id; }

    /**
     * Starts capture and requests a send-only offer. The SDP reaches the listener through onOffer
     * only after setLocalDescription succeeds, so returning from start() means only that the offer
     * was requested. A runtime failure in the synchronous part stops the session before the
     * exception is rethrown.
     */
    synchronized void start() {
        requireActive();
        try {
        capture.start();
        // Both receive flags are false, so the offer asks for no audio or video from the remote
        // side.
        MediaConstraints offerConstraints = new MediaConstraints();
        offerConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false")
        );
        offerConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false")
        );
        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                // This runs on a WebRTC callback thread. Taking the monitor and rechecking stopped
                // keeps it from using a peer that stop() has already handed off for disposal.
                synchronized (NativeScreenShareSession.this) {
                    if (stopped) return;
                    peerConnection.setLocalDescription(new SimpleSdpObserver() {
                        @Override public void onSetSuccess() {
                            // stopped is checked again because stop() may have run between the set
                            // request and its completion.
                            if (!stopped) listener.onOffer(id, description.description);
                        }
                        @Override public void onSetFailure(String error) {
                            fail("local-description: " + error);
                        }
                    }, description);
                }
            }
            @Override public void onCreateFailure(String error) { fail("offer: " + error); }
            @Override public void onSetFailure(String error) { fail("offer-set: " + error); }
        }, offerConstraints);
        } catch (RuntimeException startupFailure) {
            // A failure inside stop() is attached as suppressed, so the caller sees the original
            // startup error.
            try { stop(); }
            catch (RuntimeException cleanupFailure) { startupFailure.addSuppressed(cleanupFailure); }
            throw startupFailure;
        }
    }

    /**
     * Applies the remote answer. Null, empty, or longer-than-131072-character SDP is rejected with
     * IllegalArgumentException before it reaches WebRTC. On success, queued candidates are added
     * in arrival order.
     */
    synchronized void setAnswer(String sdp) {
        requireActive();
        if (sdp == null || sdp.isEmpty() || sdp.length() > 131072) {
            throw new IllegalArgumentException("screen-answer");
        }
        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override public void onSetSuccess() {
                synchronized (NativeScreenShareSession.this) {
                    if (stopped) return;
                    // The flag is set and the queue is flushed under the monitor, and
                    // addRemoteCandidate holds the same monitor. A concurrent candidate therefore
                    // either gets queued before the flush or goes directly to the peer, and none
                    // is left in the list after the flush.
                    remoteDescriptionSet = true;
                    for (IceCandidate pending : pendingRemoteCandidates) {
                        peerConnection.addIceCandidate(pending);
                    }
                    pendingRemoteCandidates.clear();
                }
            }
            @Override public void onSetFailure(String error) { fail("remote-description: " + error); }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /**
     * Limits are a candidate of 1 to 8192 characters, an sdpMid of up to 128 characters (empty
     * allowed, null rejected) and an m-line index from 0 to 32. Before the answer is applied,
     * candidates are queued; for example, the 129th candidate to arrive early is dropped without
     * error.
     */
    synchronized void addRemoteCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        requireActive();
        if (
            candidate == null || candidate.isEmpty() || candidate.length() > 8192
                || sdpMid == null || sdpMid.length() > 128
                || sdpMLineIndex < 0 || sdpMLineIndex > 32
        ) {
            throw new IllegalArgumentException("screen-candidate");
        }
        IceCandidate remote = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
        if (remoteDescriptionSet) peerConnection.addIceCandidate(remote);
        else if (pendingRemoteCandidates.size() < 128) {
            pendingRemoteCandidates.add(remote);
        }
    }

    /** Complete WebRTC statistics for the one active screen-share sender only. */
    void stats(Consumer<JSONObject> completion) {
        // The peer and sender are snapshotted under the monitor, and getStats is called outside
        // it, so the monitor is not held while WebRTC gathers the report.
        PeerConnection currentPeer;
        RtpSender currentSender;
        synchronized (this) {
            requireActive();
            currentPeer = peerConnection;
            currentSender = sender;
            if (currentSender == null) throw new IllegalStateException("screen-share-sender");
        }
        currentPeer.getStats(currentSender, report -> {
            final JSONObject diagnostics;
            synchronized (this) {
                // If the session stopped, or its peer or sender changed while stats were gathered,
                // the caller gets an empty JSON object instead of a summary.
                if (stopped || this.peerConnection != currentPeer || this.sender != currentSender) {
                    diagnostics = new JSONObject();
                } else {
                    diagnostics = statsJson(report);
                }
            }
            // completion runs outside the monitor, so it can call back into this session without
            // waiting on the report callback.
            completion.accept(diagnostics);
        });
    }

    /**
     * Only the first call marks the session stopped, notifies onStopped and schedules teardown;
     * later calls return at once. The capture's stop callback and fail() both end up here.
     */
    void stop() {
        PeerConnection disposablePeer;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            disposablePeer = peerConnection;
            // sender is nulled but peerConnection keeps its value. requireActive rejects later
            // calls through the stopped flag, and stats() compares against both fields.
            sender = null;
            pendingRemoteCandidates.clear();
        }
        // Notify outside the monitor, then release native resources asynchronously.
        listener.onStopped(id);
        engine.releaseAsync(() -> {
            // Teardown order is: stop capturing frames, close and dispose the peer, then dispose
            // the capture. Each step ignores its own exception so the next one still runs.
            try { capture.stopCapture(); } catch (Exception ignored) {}
            if (disposablePeer != null) try { disposablePeer.close(); } catch (Exception ignored) {}
            if (disposablePeer != null) try { disposablePeer.dispose(); } catch (Exception ignored) {}
            try { capture.dispose(); } catch (Exception ignored) {}
        });
    }

    /**
     * Each public signalling entry point calls this first. It throws IllegalStateException once
     * the session has stopped or when no peer exists.
     */
    private void requireActive() {
        if (stopped || peerConnection == null) throw new IllegalStateException("screen-share-inactive");
    }

    /**
     * Reports the reason, then stops the session. The stopped check means a failure that arrives
     * after stop() produces no onError.
     */
    private void fail(String reason) {
        if (stopped) return;
        listener.onError(id, reason == null ? "screen-share-error" : reason);
        stop();
    }

    /**
     * Every encoding gets the same limits. A positive bitrate is raised to at least 64000 bps, and
     * zero or a negative value leaves it uncapped (null). The frame rate is clamped to
     * 1..CAPTURE_FPS. For example, 30000 and 60 give 64000 bps and 24 fps, while 0 and 0 give no
     * bitrate cap and 1 fps.
     */
    private static void tuneSender(RtpSender sender, int maxBitrateBps, int maxFramesPerSecond) {
        RtpParameters parameters = sender.getParameters();
        // MAINTAIN_RESOLUTION together with scaleResolutionDownBy 1.0 keeps frames at full capture
        // size, so constrained bandwidth or CPU lowers the frame rate instead.
        parameters.degradationPreference =
            RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.active = true;
            encoding.maxBitrateBps = maxBitrateBps > 0
                ? Integer.valueOf(Math.max(64_000, maxBitrateBps))
                : null;
            encoding.maxFramerate = Math.max(
                1,
                    Math.min(CAPTURE_FPS, maxFramesPerSecond)
            );
            encoding.scaleResolutionDownBy = 1.0D;
        }
        // setParameters returns false when the parameters are rejected; the exception lets the
        // constructor's cleanup run.
        if (!sender.setParameters(parameters)) throw new IllegalStateException("screen-share-policy");
    }

    /**
     * Builds a compact summary of the report. It finds the local outbound video RTP entry and the
     * selected candidate pair named by transport entries, then looks up the codec and pair by id
     * in the same map. When several entries match, the last one iterated wins. active and session
     * are written first, followed by the sender counters, the codec mime type and a candidatePair
     * object when each is found.
     */
    private JSONObject statsJson(RTCStatsReport report) {
        JSONObject out = new JSONObject();
        RTCStats videoSender = null;
        RTCStats candidatePair = null;
        String codecId = "";
        String selectedPairId = "";
        for (RTCStats stat : report.getStatsMap().values()) {
            Map<String, Object> values = stat.getMembers();
            String kind = statsString(values, "kind");
            // mediaType is the fallback when kind is absent.
            if (kind.isEmpty()) kind = statsString(values, "mediaType");
            if ("outbound-rtp".equals(stat.getType()) && "video".equals(kind)
                && !statsBoolean(values, "isRemote")) {
                videoSender = stat;
                codecId = statsString(values, "codecId");
            }
            if ("transport".equals(stat.getType())) {
                String selectedPair = statsString(values, "selectedCandidatePairId");
                if (!selectedPair.isEmpty()) {
                    selectedPairId = selectedPair;
                }
            }
        }
        // An empty id means no match was found, so the lookup is skipped and the section is
        // omitted.
        RTCStats codec = codecId.isEmpty() ? null : report.getStatsMap().get(codecId);
        if (!selectedPairId.isEmpty()) candidatePair = report.getStatsMap().get(selectedPairId);
        try {
            out.put("active", videoSender != null);
            out.put("session", id);
            if (videoSender != null) {
                Map<String, Object> values = videoSender.getMembers();
                for (String key : new String[] {
                        "framesEncoded", "framesSent", "framesPerSecond", "frameWidth",
                        "frameHeight", "bytesSent", "packetsSent", "totalEncodeTime",
                        "targetBitrate",
                    }) copyNumber(out, values, key);
                copyString(out, values, "qualityLimitationReason");
            }
            if (codec != null) out.put("codec", statsString(codec.getMembers(), "mimeType"));
            if (candidatePair != null) {
                JSONObject pair = new JSONObject();
                Map<String, Object> values = candidatePair.getMembers();
                pair.put("id", candidatePair.getId());
                for (String key : new String[] {
                        "currentRoundTripTime", "availableOutgoingBitrate", "bytesSent",
                        "bytesReceived",
                    }) copyNumber(pair, values, key);
                out.put("candidatePair", pair);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Only numeric values are copied; missing keys and other types are left out, not written as
     * null.
     */
    private static void copyNumber(JSONObject out, Map<String, Object> values, String key) {
        Object value = values.get(key);
        if (value instanceof Number) try { out.put(key, value); } catch (Exception ignored) {}
    }

    private static void copyString(JSONObject out, Map<String, Object> values, String key) {
        String value = statsString(values, key);
        if (!value.isEmpty()) try { out.put(key, value); } catch (Exception ignored) {}
    }

    /**
     * Returns an empty string for a missing key, which callers treat as absent; other values are
     * converted with String.valueOf.
     */
    private static String statsString(Map<String, Object> values, String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static boolean statsBoolean(Map<String, Object> values, String key) {
        Object value = values.get(key);
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    /**
     * No-op base class, so each anonymous observer overrides only the events it handles.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    /**
     * Only connection-state changes and new local candidates are forwarded; all other events are
     * ignored.
     */
    private final class PeerObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}

        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}

        @Override public void onIceConnectionReceivingChange(boolean receiving) {}

        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            // The state name is lowercased with Locale.ROOT, so CONNECTED becomes "connected".
            // FAILED is reported first and then ends the session through fail().
            if (!stopped) listener.onState(id, state.name().toLowerCase(Locale.ROOT));
            if (state == PeerConnection.PeerConnectionState.FAILED) fail("screen-connection-failed");
        }

        @Override public void onIceCandidate(IceCandidate candidate) {
            if (!stopped && candidate != null) listener.onCandidate(id, candidate);
        }

        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

        @Override public void onAddStream(MediaStream stream) {}

        @Override public void onRemoveStream(MediaStream stream) {}

        @Override public void onDataChannel(DataChannel dataChannel) {}

        @Override public void onRenegotiationNeeded() {}

        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }
}
