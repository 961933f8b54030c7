/*
 * Sends one local video track to a remote peer over a send-only WebRTC connection and reports the
 * signaling through a Listener. The constructor builds the peer connection and attaches the track
 * with bitrate, frame-rate and codec policy. start creates the offer and hands its SDP out. The
 * caller then passes the answer to setAnswer and remote candidates to addRemoteCandidate, which
 * buffers them until the answer is applied. Local ICE candidates and connection states leave
 * through Observer. The object monitor guards peer, sender, the candidate buffer and the stats
 * baseline. stopped is volatile so WebRTC callbacks can read it without the lock. stop ends the
 * session once and closes the peer on the engine's release path.
 */
package work.unjargon.aegis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

final class NativeCameraDirectTransport {
    /**
     * Each callback carries the operationId, so one listener can serve several transports.
     */
    interface Listener {
        void onOffer(String operationId, String sdp);
        void onCandidate(String operationId, IceCandidate candidate);
        void onState(String operationId, String state);
        void onError(String operationId, String message);
        void onStopped(String operationId);
    }

    private final NativeRtcEngine engine;
    private final VideoTrack track;
    private final String operationId;
    private final String primaryToken;
    private final int videoIntentRevision;
    private final int videoAttachmentRevision;
    private final Listener listener;
    /**
     * Holds candidates that arrive before the answer is applied, capped at 128 entries.
     */
    private final List<IceCandidate> pendingRemoteCandidates = new ArrayList<>();
    private PeerConnection peer;
    private RtpSender sender;
    private boolean remoteDescriptionSet;
    private volatile boolean stopped;
    /**
     * The value -1 means no earlier sample, so the first fallback frame-rate calculation only
     * records a baseline.
     */
    private long previousStatsFrames = -1L;
    private double previousStatsTimestampUs;

    NativeCameraDirectTransport(
        final NativeRtcEngine engine,
        final VideoTrack track,
        final String operationId,
        final String primaryToken,
        final int videoIntentRevision,
        final int videoAttachmentRevision,
        final int videoBitrateBps,
        final int videoMaxFps,
        final String videoCodecPreference,
        final String videoCodecSignature,
        final String videoDegradationPreference,
        final Listener listener
    ) {
        this.engine = engine;
        this.track = track;
        this.operationId = operationId;
        this.primaryToken = primaryToken;
        this.videoIntentRevision = videoIntentRevision;
        this.videoAttachmentRevision = videoAttachmentRevision;
        this.listener = listener;

        // The STUN servers only let ICE discover public addresses. No TURN relay is configured.
        final PeerConnection.RTCConfiguration configuration =
            new PeerConnection.RTCConfiguration(Arrays.asList(PeerConnection.IceServer
                .builder(Arrays.asList(
                    "stun:stun.cloudflare.com:3478",
                    "stun:stun.l.google.com:19302",
                    "stun:stun1.l.google.com:19302"
                ))
                .createIceServer()));
        // Max-bundle puts all media on one transport. addTrack below needs Unified Plan semantics.
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // The Observer is created here, so connection and ICE events can arrive as soon as the
        // peer exists.
        peer = engine.peerConnectionFactory().createPeerConnection(configuration, new Observer());
        if (peer == null) throw new IllegalStateException("camera-direct-peer");
        try {
            final RtpSender videoSender = peer.addTrack(track, Arrays.asList("aegis-native-camera-direct"));
            if (videoSender == null) throw new IllegalStateException("camera-direct-sender");
            NativeVideoPolicy.applySharedPolicy(
                videoSender,
                videoBitrateBps,
                videoMaxFps,
                videoDegradationPreference
            );
            NativeVideoPolicy.applySharedCodecPolicy(
                engine,
                peer,
                videoSender,
                videoCodecPreference,
                videoCodecSignature
            );
            sender = videoSender;
        } catch (final RuntimeException error) {
            try {
                peer.close();
            } catch (Exception ignored) {}
            try {
                peer.dispose();
            } catch (Exception ignored) {}
            peer = null;
            throw error;
        }
    }

    String operationId() {
        return operationId;
    }

    String primaryToken() {
        return primaryToken;
    }

    int videoIntentRevision() {
        return videoIntentRevision;
    }

    int videoAttachmentRevision() {
        return videoAttachmentRevision;
    }

    /**
     * Must be called once the constructor has succeeded. The offer asks to receive neither audio
     * nor video, so the session only sends. The SDP reaches the listener only after the local
     * description is set.
     */
    synchronized void start() {
        requireActive();
        final MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        peer.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription description) {
                // The offer callback runs on a WebRTC thread, so it takes the lock again. It
                // checks stopped because stop nulls peer, and calling setLocalDescription on it
                // would throw.
                synchronized (NativeCameraDirectTransport.this) {
                    if (stopped) return;
                    peer.setLocalDescription(new SimpleSdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            if (!stopped) listener.onOffer(operationId, description.description);
                        }

                        @Override
                        public void onSetFailure(String message) {
                            fail("camera-direct-local-description");
                        }
                    }, description);
                }
            }

            @Override
            public void onCreateFailure(String message) {
                fail("camera-direct-offer");
            }
        }, constraints);
    }

    /**
     * Answers that are null, empty or longer than 131072 characters are rejected before reaching
     * WebRTC.
     */
    synchronized void setAnswer(final String answer) {
        requireActive();
        if (answer == null || answer.isEmpty() || answer.length() > 131072) {
            throw new IllegalArgumentException("camera-direct-answer");
        }
        peer.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                synchronized (NativeCameraDirectTransport.this) {
                    if (stopped) return;
                    // Buffered candidates are applied in arrival order only once the remote
                    // description is set, because WebRTC does not accept candidates before that.
                    remoteDescriptionSet = true;
                    for (final IceCandidate candidate : pendingRemoteCandidates)
                        peer.addIceCandidate(candidate);
                    pendingRemoteCandidates.clear();
                }
            }

            @Override
            public void onSetFailure(String message) {
                fail("camera-direct-remote-description");
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, answer));
    }

    /**
     * sdpMid may be empty but not null, and the m-line index must lie from 0 to 32. Once the
     * buffer holds 128 candidates, later early candidates are dropped without notice.
     */
    synchronized void addRemoteCandidate(
        final String sdpMid,
        final int sdpMLineIndex,
        final String sdp
    ) {
        requireActive();
        if (
            sdp == null ||
            sdp.isEmpty() ||
            sdp.length() > 8192 ||
            sdpMid == null ||
            sdpMid.length() > 128 ||
            sdpMLineIndex < 0 ||
            sdpMLineIndex > 32
        ) throw new IllegalArgumentException("camera-direct-candidate");
        final IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        if (remoteDescriptionSet) peer.addIceCandidate(candidate);
        else if (pendingRemoteCandidates.size() < 128) pendingRemoteCandidates.add(candidate);
    }

    /**
     * peer and sender are taken under the lock, but getStats runs outside it. The callback may
     * arrive on another thread after stop, or after the fields have changed. In that case it
     * returns an empty JSONObject instead of stats. The callback always receives an object, and it
     * is called without the lock held.
     */
    void stats(final Consumer<JSONObject> callback) {
        final PeerConnection peerAtRequest;
        final RtpSender senderAtRequest;
        synchronized (this) {
            requireActive();
            peerAtRequest = peer;
            senderAtRequest = sender;
            if (senderAtRequest == null) throw new IllegalStateException("camera-direct-sender");
        }
        peerAtRequest.getStats(senderAtRequest, report -> {
            final JSONObject json;
            synchronized (this) {
                json = stopped || peer != peerAtRequest || sender != senderAtRequest ?
                    new JSONObject() : statsJson(report);
            }
            callback.accept(json);
        });
    }

    /**
     * Idempotent: only the first call notifies the listener and schedules close and dispose.
     * Fields are cleared under the lock, so later calls fail requireActive. The listener and the
     * native release run outside the lock.
     */
    void stop() {
        final PeerConnection closing;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            closing = peer;
            peer = null;
            sender = null;
            pendingRemoteCandidates.clear();
        }
        listener.onStopped(operationId);
        engine.releaseAsync(() -> {
            if (closing != null) try { closing.close(); } catch (Exception ignored) {}
            if (closing != null) try { closing.dispose(); } catch (Exception ignored) {}
        });
    }

    /**
     * Called under the lock because it reads and updates the frame-rate baseline.
     */
    private JSONObject statsJson(final RTCStatsReport report) {
        final JSONObject out = new JSONObject();
        RTCStats outbound = null;
        RTCStats codec = null;
        RTCStats remoteInbound = null;
        RTCStats candidatePair = null;
        String codecId = "";
        String remoteId = "";
        String selectedPairId = "";
        // A stat's media type comes from "kind", with "mediaType" as a fallback. If more than one
        // local outbound video stat exists, the last one scanned wins.
        for (final RTCStats stat : report.getStatsMap().values()) {
            final Map<String, Object> m = stat.getMembers();
            final String kind = statsString(m, "kind");
            final String mediaType = kind.isEmpty() ? statsString(m, "mediaType") : kind;
            if ("outbound-rtp".equals(stat.getType()) && "video".equals(mediaType) &&
                !statsBoolean(m, "isRemote")) {
                outbound = stat;
                codecId = statsString(m, "codecId");
                remoteId = statsString(m, "remoteId");
            }
            if ("transport".equals(stat.getType())) {
                final String selected = statsString(m, "selectedCandidatePairId");
                if (!selected.isEmpty()) selectedPairId = selected;
            }
        }
        // The codec, remote-inbound and candidate-pair entries are found by the ids linked from
        // the outbound stat and the transport.
        if (!codecId.isEmpty()) codec = report.getStatsMap().get(codecId);
        if (!remoteId.isEmpty()) remoteInbound = report.getStatsMap().get(remoteId);
        if (!selectedPairId.isEmpty()) candidatePair = report.getStatsMap().get(selectedPairId);
        try {
            out.put("active", outbound != null);
            out.put("operationId", operationId);
            out.put("timestampUs", report.getTimestampUs());
            if (outbound != null) {
                final Map<String, Object> m = outbound.getMembers();
                out.put("id", outbound.getId());
                copyNumber(out, m, "framesEncoded");
                copyNumber(out, m, "framesSent");
                copyNumber(out, m, "framesPerSecond");
                copyNumber(out, m, "frameWidth");
                copyNumber(out, m, "frameHeight");
                copyNumber(out, m, "bytesSent");
                copyNumber(out, m, "packetsSent");
                copyNumber(out, m, "totalEncodeTime");
                copyNumber(out, m, "targetBitrate");
                copyString(out, m, "qualityLimitationReason");
                // Example: 240 frames at the previous report and 300 now, two seconds (2,000,000
                // us) apart, give 60 * 1e6 / 2e6 = 30 fps. A counter that went backwards, or a
                // missing count, produces no rate but still resets the baseline. The baseline
                // moves only while the reported rate is absent.
                if (!out.has("framesPerSecond")) {
                    // Derive the rate from the encoded-frame delta since the previous report.
                    final long frames = statsLong(m, "framesEncoded", -1L);
                    final double elapsedUs = report.getTimestampUs() - previousStatsTimestampUs;
                    if (frames >= 0 && previousStatsFrames >= 0 && frames >= previousStatsFrames && elapsedUs > 0) {
                        out.put("framesPerSecond", Math.max(0.0, (frames - previousStatsFrames) * 1e6 / elapsedUs));
                    }
                    previousStatsFrames = frames;
                    previousStatsTimestampUs = report.getTimestampUs();
                }
            }
            if (codec != null) out.put("codec", statsString(codec.getMembers(), "mimeType"));
            if (remoteInbound != null) {
                final JSONObject remote = new JSONObject();
                final Map<String, Object> m = remoteInbound.getMembers();
                remote.put("id", remoteInbound.getId());
                copyNumber(remote, m, "packetsLost");
                copyNumber(remote, m, "jitter");
                copyNumber(remote, m, "roundTripTime");
                out.put("remoteInbound", remote);
            }
            if (candidatePair != null) {
                final JSONObject pair = new JSONObject();
                final Map<String, Object> m = candidatePair.getMembers();
                pair.put("id", candidatePair.getId());
                copyNumber(pair, m, "currentRoundTripTime");
                copyNumber(pair, m, "availableOutgoingBitrate");
                copyNumber(pair, m, "bytesSent");
                copyNumber(pair, m, "bytesReceived");
                out.put("candidatePair", pair);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Non-numeric and missing values are skipped, so absent keys stay absent in the output.
     */
    private static void copyNumber(
        final JSONObject out,
        final Map<String, Object> values,
        final String key
    ) {
        final Object value = values.get(key);
        if (value instanceof Number) {
            try { out.put(key, value); } catch (Exception ignored) {}
        }
    }

    private static void copyString(
        final JSONObject out,
        final Map<String, Object> values,
        final String key
    ) {
        final String value = statsString(values, key);
        if (!value.isEmpty()) {
            try { out.put(key, value); } catch (Exception ignored) {}
        }
    }

    /**
     * Missing keys map to the empty string, which callers treat as not present.
     */
    private static String statsString(
        final Map<String, Object> values,
        final String key
    ) {
        final Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Only a Boolean true counts; a missing key or any other type is false.
     */
    private static boolean statsBoolean(
        final Map<String, Object> values,
        final String key
    ) {
        final Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    private static long statsLong(
        final Map<String, Object> values,
        final String key,
        final long fallback
    ) {
        final Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    private void requireActive() {
        if (stopped || peer == null) throw new IllegalStateException("camera-direct-inactive");
    }

    /**
     * Does nothing once stopped, so a failure after stop is not reported. Otherwise the listener
     * sees onError and then onStopped.
     */
    private void fail(final String code) {
        if (stopped) return;
        listener.onError(operationId, code == null ? "camera-direct-error" : code);
        stop();
    }

    /**
     * Only local ICE candidates and peer connection state are forwarded; every other event is
     * ignored.
     */
    private final class Observer implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {}

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {}

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (!stopped && candidate != null) listener.onCandidate(operationId, candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

        @Override
        public void onAddStream(MediaStream stream) {}

        @Override
        public void onRemoveStream(MediaStream stream) {}

        @Override
        public void onDataChannel(DataChannel dataChannel) {}

        @Override
        public void onRenegotiationNeeded() {}

        @Override
        public void onAddTrack(
            RtpReceiver receiver,
            MediaStream[] streams
        ) {}

        @Override
        public void onConnectionChange(
            PeerConnection.PeerConnectionState state
        ) {
            if (!stopped) {
                listener.onState(operationId, state.name().toLowerCase(Locale.ROOT));
            }
            if (state == PeerConnection.PeerConnectionState.FAILED) {
                fail("camera-direct-connection-failed");
            }
        }
    }

    /**
     * No-op SDP callbacks, so each use overrides only the outcomes it handles.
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
