/*
 * Wraps one WebRTC peer connection for a native call: offer/answer exchange, ICE candidate
 * buffering, one audio and one or two video transceivers, a single data channel labelled
 * "aegis-data", and a gate that decides when real content may flow. Most operations go through
 * execute, which queues work on the engine's executor and returns a future; native callbacks are
 * handed back to that executor through event, so fields such as descriptionPending, channel and
 * the transceiver references are updated there. Before content is admitted, video senders carry a
 * calibration track, the audio sender carries nothing, remote audio is muted, and data-channel
 * text is limited to a fixed set of control message types. Admission is a two-step handshake:
 * admissionTicket validates an epoch and returns an invalidation counter, and admission must
 * present both unchanged. close marks the peer retired, fails every open future and releases the
 * channel and connection through engine.releaseAsync.
 */
package work.unjargon.aegis;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtcError;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

// Confines all WebRTC operations to the engine's executor.
final class NativeCallPeer {
    /**
     * Limit for one data-channel message in either direction, 64 * 1024 = 65536 bytes; a larger
     * outgoing payload fails its future, and a larger incoming one closes the channel.
     */
    static final int MAX_MESSAGE_BYTES = 64 * 1024;
    /**
     * 1 MiB (1048576 bytes) cap on bytes in flight, checked against incomingBytes, outgoingBytes,
     * and the channel's bufferedAmount plus a new message.
     */
    static final int MAX_BUFFERED_BYTES = 1024 * 1024;
    private final NativeRtcEngine engine;
    private final Listener listener;
    private final PeerConnection peer;
    /**
     * Set once by close; queued operations and events check it both before posting and again when
     * they run, since close can happen in between.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Bytes of received messages that were copied but not yet handed to the listener; released in
     * a finally after delivery.
     */
    private final AtomicInteger incomingBytes = new AtomicInteger();
    /**
     * Bytes accepted by send whose futures are still open; reserved before queueing and released
     * when the future completes, whether by success, failure or retirement.
     */
    private final AtomicInteger outgoingBytes = new AtomicInteger();
    /**
     * Futures from execute that are not yet complete; close fails each one with
     * native-call-retired. It is a concurrent set because completions remove entries from whatever
     * thread completes them.
     */
    private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
    /**
     * Candidates that arrived before any remote description was applied; at most 128, flushed into
     * the peer after setRemoteDescription succeeds.
     */
    private final List<IceCandidate> candidates = new ArrayList<>();
    /**
     * Single result shared by every call to close, completed once the channel and connection have
     * been released.
     */
    private final CompletableFuture<Void> retirement = new CompletableFuture<>();
    private DataChannel channel;
    /**
     * True when this side created the channel; passed to the listener with each dataState report.
     */
    private boolean channelLocal;
    private RtpSender video;
    private RtpSender audio;
    private RtpTransceiver videoTransceiver;
    private RtpTransceiver audioTransceiver;
    /**
     * Track the caller wants sent once content is admitted; replaceVideo keeps it even while the
     * sender carries calibration.
     */
    private VideoTrack requestedVideo;
    private AudioTrack requestedAudio;
    /**
     * What the video sender carries before admission and after content closes.
     */
    private VideoTrack calibrationVideo;
    private AudioTrack calibrationAudio;
    /**
     * True once video is split across two m-lines: videoTransceiver only sends and
     * videoReceiveTransceiver only receives.
     */
    private boolean directionalVideo;
    private RtpTransceiver videoReceiveTransceiver;
    /**
     * Mids from the remote's description: the remote's sendonly mid pairs with the local receive
     * transceiver, and its recvonly mid pairs with the local send transceiver.
     */
    private String remoteVideoSendMid;
    private String remoteVideoReceiveMid;
    /**
     * Start estimate passed to peer.setBitrate; zero until video sender parameters are set, and
     * startupBitrateSeeded makes the seeding happen at most once.
     */
    private int startupVideoBitrateBps;
    private boolean startupBitrateSeeded;
    private boolean remoteSet;
    /**
     * Stops create/set description calls from overlapping: it is set before the native call and
     * cleared on the executor by the success or failure callback.
     */
    private boolean descriptionPending;
    /**
     * Only admissionTicket(false, ...) raises this, and it never goes back down.
     */
    private long admissionEpoch;
    /**
     * Incremented each time content closes, so a ticket taken before any close no longer matches
     * when admission runs.
     */
    private long admissionInvalidation;
    /**
     * Turned on by the first presentation(false) and never cleared; while on and not admitted,
     * every sender encoding is forced inactive.
     */
    private volatile boolean preparation;
    private String admissionIdentity = "";
    /**
     * Gates which video track is sent, whether audio is attached, whether remote audio is audible,
     * and which data messages may leave.
     */
    private volatile boolean contentAdmitted;
    private final List<AudioTrack> remoteAudio = new CopyOnWriteArrayList<>();
    /**
     * Remote audio plays at volume only when this is true and content is admitted; otherwise it
     * plays at 0.
     */
    private volatile boolean presented = true;
    private volatile double volume = 1;
    /**
     * The caller's requested active flag for each sender, kept so it can be applied when admission
     * opens while preparation holds encodings off.
     */
    private boolean audioSendActive = true;
    private boolean videoSendActive = true;
    /**
     * True only while the connection state is CONNECTED; admission requires it and startup bitrate
     * seeding waits for it.
     */
    private boolean mediaConnected;
    /**
     * Filter that any non-calibration video track must pass before it is attached or enabled; the
     * shorter constructors pass one that accepts every track.
     */
    private final Predicate<VideoTrack> videoAllowed;
    /**
     * Applies parameters for setEncodingActive; a false result raises
     * native-candidate-transmission-state.
     */
    private final BiPredicate<RtpSender, RtpParameters> encodingSetter;

    NativeCallPeer(
            NativeRtcEngine engine,
            List<PeerConnection.IceServer> iceServers,
            VideoTrack video,
            AudioTrack audio,
            boolean reliableChannel,
            Listener listener) {
        // Accepts every video track.
        this(engine, iceServers, video, audio, reliableChannel, listener, track -> true);
    }

    NativeCallPeer(
            NativeRtcEngine engine,
            List<PeerConnection.IceServer> iceServers,
            VideoTrack video,
            AudioTrack audio,
            boolean reliableChannel,
            Listener listener,
            Predicate<VideoTrack> videoAllowed) {
        // Applies encoding changes directly with sender.setParameters.
        this(
                engine,
                iceServers,
                video,
                audio,
                reliableChannel,
                listener,
                videoAllowed,
                (sender, parameters) -> sender.setParameters(parameters));
    }

    /**
     * Every constructor ends here. The peer connection is created before any validation, so the
     * catch block below releases it on every failure path.
     */
    NativeCallPeer(
            NativeRtcEngine engine,
            List<PeerConnection.IceServer> iceServers,
            VideoTrack video,
            AudioTrack audio,
            boolean reliableChannel,
            Listener listener,
            Predicate<VideoTrack> videoAllowed,
            BiPredicate<RtpSender, RtpParameters> encodingSetter) {
        this.videoAllowed = videoAllowed;
        this.encodingSetter = encodingSetter;
        this.engine = engine;
        this.listener = listener;
        PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(iceServers);
        // Max-bundle carries all media over one transport, and unified plan provides the
        // per-m-line transceiver API used throughout.
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peer = engine.peerConnectionFactory().createPeerConnection(configuration, new Observer());
        // A null result means nothing native was created, so no cleanup is needed before throwing.
        if (peer == null) throw new IllegalStateException("native-call-peer");
        try {
            // An initial video track is refused; video is attached later through replaceVideo with
            // a calibration companion.
            if (video != null) {
                throw new IllegalArgumentException("native-call-calibration-required");
            }
            if (video != null || audio != null) {
                ensureMedia();
                if (video != null) this.video.setTrack(video, false);
                if (audio != null) {
                    throw new IllegalArgumentException(
                            "native-call-audio-calibration-required");
                }
            }
            // When asked, this side opens the channel itself and the remote receives it through
            // onDataChannel; otherwise the channel comes from the remote or from
            // createDataChannel.
            if (reliableChannel) adoptChannel(
                    peer.createDataChannel("aegis-data", reliableChannelInit()), true);
        } catch (RuntimeException error) {
            if (channel != null) {
                channel.unregisterObserver();
                channel.dispose();
            }
            peer.close();
            peer.dispose();
            throw error;
        }
    }

    /**
     * No-op base so each call site overrides only the callbacks it needs.
     */
    private static class SdpAdapter implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    /**
     * Native callbacks arrive on WebRTC threads; each handler passes its work to event, so
     * listener calls and field updates run on the engine executor and stop once the peer is
     * closed.
     */
    private final class Observer implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {
            event(() -> listener.signaling(state));
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            event(() -> listener.ice(state));
        }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            event(() -> {
                // Any state other than CONNECTED, such as DISCONNECTED or FAILED, closes content
                // before the listener hears of it; entering CONNECTED may seed the startup
                // bitrate.
                mediaConnected = state == PeerConnection.PeerConnectionState.CONNECTED;
                if (!mediaConnected) closeContent();
                if (mediaConnected) seedStartupBitrateIfReady();
                listener.connection(state);
            });
        }

        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            event(() -> listener.gathering(state));
        }

        @Override public void onIceCandidate(IceCandidate candidate) {
            event(() -> listener.candidate(candidate));
        }

        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

        @Override public void onAddStream(MediaStream stream) {}

        @Override public void onRemoveStream(MediaStream stream) {}

        @Override public void onDataChannel(DataChannel openedChannel) {
            event(() -> adoptChannel(openedChannel));
        }

        @Override public void onRenegotiationNeeded() {}

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            event(() -> {
                MediaStreamTrack track = receiver.track();
                if (track instanceof AudioTrack) {
                    AudioTrack remote = (AudioTrack) track;
                    // Remote audio tracks are remembered so later admission and presentation
                    // changes can reapply volume; a new track starts muted unless content is
                    // admitted and presented.
                    remoteAudio.add(remote);
                    remote.setVolume(contentAdmitted && presented ? volume : 0);
                }
                listener.track(track);
            });
        }

        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    }

    /**
     * Binds the audio and video senders once and does nothing while video is set. Existing
     * transceivers, such as those created by applying a remote offer, are adopted first so an
     * answer reuses the remote's m-lines. Without directional video the last video transceiver
     * seen is used. With it, the transceiver at remoteVideoReceiveMid becomes the send side, the
     * one at remoteVideoSendMid the receive side, and other video transceivers are ignored. Any
     * kind still missing is added.
     */
    private void ensureMedia() {
        if (video == null) {
            for (RtpTransceiver transceiver : peer.getTransceivers()) {
                if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    if (directionalVideo
                            && !Objects.equals(transceiver.getMid(), remoteVideoReceiveMid)) {
                        if (Objects.equals(transceiver.getMid(), remoteVideoSendMid)) {
                            videoReceiveTransceiver = transceiver;
                        }
                    } else {
                        videoTransceiver = transceiver;
                    }
                } else if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                    audioTransceiver = transceiver;
                }
            }
            // Both halves must already exist; a freshly added transceiver would not match the
            // negotiated mids.
            if (directionalVideo && (videoTransceiver == null || videoReceiveTransceiver == null)) {
                throw new IllegalStateException("native-video-directional-mids");
            }
            if (videoTransceiver == null) videoTransceiver =
                    peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            if (audioTransceiver == null) audioTransceiver =
                    peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            video = videoTransceiver.getSender();
            audio = audioTransceiver.getSender();
            // If the peer was hidden before admission, encodings start inactive so nothing is
            // transmitted.
            if (preparation && !contentAdmitted) {
                setEncodingActive(audio, false);
                setEncodingActive(video, false);
            }
            // setDirection reports failure by returning false, which is turned into an exception
            // here.
            if (directionalVideo
                    && (!videoTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
                    || !videoReceiveTransceiver.setDirection(
                            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))) {
                throw new IllegalStateException("native-video-directional-direction");
            }
        }
    }

    /**
     * Outcome of checking a remote description for split send/receive video.
     */
    private static final class DirectionalVideoPlan {
        final String sendMid;
        final String receiveMid;
        final boolean needsAdoption;

        DirectionalVideoPlan(String sendMid, String receiveMid, boolean needsAdoption) {
            this.sendMid = sendMid;
            this.receiveMid = receiveMid;
            this.needsAdoption = needsAdoption;
        }
    }

    /**
     * Splits the SDP in front of each line that starts with "m=" and looks for exactly two video
     * sections, one marked a=sendonly and one a=recvonly, with different mids. Example: sections
     * with mid 1 sendonly and mid 2 recvonly give sendMid "1" and receiveMid "2". Any other layout
     * returns null, or throws once directional mode is on, because that mode cannot be left.
     */
    private DirectionalVideoPlan inspectDirectionalVideo(SessionDescription description) {
        String[] sections = description.description.split("(?m)(?=^m=)");
        String sendMid = null;
        String receiveMid = null;
        int videoCount = 0;
        for (String section : sections) {
            // Session-level text and non-video sections are skipped.
            if (!section.startsWith("m=video ")) continue;
            videoCount++;
            String direction = null;
            String mid = null;
            for (String line : section.split("\\r?\\n")) {
                if (line.startsWith("a=mid:")) mid = line.substring(6);
                else if (line.equals("a=sendonly")) direction = "send";
                else if (line.equals("a=recvonly")) direction = "receive";
            }
            if ("send".equals(direction)) {
                // A second section in the same direction would make the pairing ambiguous, so the
                // description is refused.
                if (sendMid != null) throw new IllegalArgumentException("native-video-directional-description");
                sendMid = mid;
            }
            if ("receive".equals(direction)) {
                if (receiveMid != null) throw new IllegalArgumentException("native-video-directional-description");
                receiveMid = mid;
            }
        }
        if (videoCount != 2 || sendMid == null || receiveMid == null || sendMid.equals(receiveMid)) {
            if (directionalVideo) throw new IllegalStateException("native-video-directional-description");
            return null;
        }
        // After binding, renegotiation must keep the same mids: the remote's send mid must still
        // map to the local receive transceiver and its receive mid to the local send one.
        if (directionalVideo && video != null) {
            if (videoReceiveTransceiver == null || videoTransceiver == null
                    || !sendMid.equals(videoReceiveTransceiver.getMid())
                    || !receiveMid.equals(videoTransceiver.getMid())) {
                throw new IllegalStateException("native-video-directional-mid-changed");
            }
        }
        // Moving already-bound senders to the directional layout means rebinding them, which is
        // refused while content is admitted.
        if (!directionalVideo && video != null && contentAdmitted) {
            throw new IllegalStateException("native-video-directional-admitted");
        }
        // needsAdoption marks senders bound under the two-way layout that must be rebuilt once the
        // description is applied.
        return new DirectionalVideoPlan(sendMid, receiveMid, !directionalVideo && video != null);
    }

    /**
     * Switches to directional video from the local side, only before admission and in a stable
     * signaling state: it clears codec preferences on the existing video transceiver, makes it
     * send-only, and adds a receive-only one. Calling it again while already directional only
     * reports the state.
     */
    CompletableFuture<JSONObject> directionalVideo() {
        return execute(result -> {
            ensureMedia();
            if (contentAdmitted
                    || peer.signalingState() != PeerConnection.SignalingState.STABLE) {
                throw new IllegalStateException("native-video-directional-calibration-only");
            }
            if (!directionalVideo) {
                // An empty list restores the default codec order; a null or error result counts as
                // failure.
                RtcError reset = videoTransceiver.setCodecPreferences(new ArrayList<>());
                if (reset == null || reset.isError()) {
                    throw new IllegalStateException("native-video-directional-codec-reset");
                }
                if (!videoTransceiver.setDirection(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)) {
                    throw new IllegalStateException("native-video-directional-direction");
                }
                videoReceiveTransceiver = peer.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                        new RtpTransceiver.RtpTransceiverInit(
                                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                directionalVideo = true;
            }
            try {
                result.complete(videoPolicyState());
            } catch (JSONException error) {
                result.completeExceptionally(error);
            }
        });
    }

    /**
     * A mid is JSONObject.NULL only when its transceiver is missing; a transceiver without a mid
     * yet leaves that key out, because org.json drops keys whose value is null.
     */
    private JSONObject videoPolicyState() throws JSONException {
        return new JSONObject()
                .put("directional", directionalVideo)
                .put("sendMid", videoTransceiver == null
                        ? JSONObject.NULL : videoTransceiver.getMid())
                .put("receiveMid", videoReceiveTransceiver == null
                        ? JSONObject.NULL : videoReceiveTransceiver.getMid());
    }

    /**
     * Goes through ensureMedia, so reading the state can itself bind senders and add transceivers.
     */
    CompletableFuture<JSONObject> directionalVideoState() {
        return execute(result -> {
            ensureMedia();
            try {
                result.complete(videoPolicyState());
            } catch (JSONException error) {
                result.completeExceptionally(error);
            }
        });
    }

    /**
     * Registers the future before posting so close can fail it even if it never runs, and checks
     * closed both before posting and on the executor. An exception from the operation, or a
     * RuntimeException from executeAsync, fails the future. Otherwise the operation must complete
     * the future itself, possibly later from a native callback.
     */
    private <T> CompletableFuture<T> execute(Consumer<CompletableFuture<T>> operation) {
        CompletableFuture<T> result = new CompletableFuture<>();
        pending.add(result);
        // Whatever completes the future removes it, so pending holds only open operations.
        result.whenComplete((completed, error) -> pending.remove(result));
        if (closed.get()) {
            result.completeExceptionally(retired());
            return result;
        }
        try {
            engine.executeAsync(() -> {
                if (closed.get()) {
                    result.completeExceptionally(retired());
                    return;
                }
                try {
                    operation.accept(result);
                } catch (Exception error) {
                    result.completeExceptionally(error);
                }
            });
        } catch (RuntimeException error) {
            result.completeExceptionally(error);
        }
        return result;
    }

    /**
     * Runs callback work on the executor and drops it once the peer is closed. If the work throws
     * a RuntimeException, the peer is closed and the listener receives native-call-event-failure;
     * a failure while reporting that is only logged.
     */
    private void event(Runnable action) {
        if (closed.get()) return;
        try {
            engine.executeAsync(() -> {
                if (closed.get()) return;
                try {
                    action.run();
                } catch (RuntimeException error) {
                    close();
                    try {
                        listener.error("native-call-event-failure");
                    } catch (RuntimeException reportingError) {
                        Log.w("AegisNativeCall", "Peer error callback failed", reportingError);
                    }
                }
            });
        } catch (IllegalStateException retiredExecutor) {
            // The engine rejected the task; the event is dropped.
        }
    }

    /**
     * A new exception each time, so every failed future gets its own instance.
     */
    private static IllegalStateException retired() {
        return new IllegalStateException("native-call-retired");
    }

    /**
     * Creates an offer or answer, then applies it as the local description as two separate
     * executor steps, and returns the created description.
     */
    CompletableFuture<SessionDescription> localDescription(boolean offer) {
        return createDescription(offer).thenCompose(description ->
                applyLocalDescription(description).thenApply(ignored -> description));
    }

    /**
     * ensureMedia runs first so the description includes the audio and video m-lines. The future
     * completes on the executor from onCreateSuccess; on failure, descriptionFailure fails it with
     * the native error text.
     */
    CompletableFuture<SessionDescription> createDescription(boolean offer) {
        return execute(result -> {
            ensureMedia();
            if (descriptionPending) {
                throw new IllegalStateException("native-call-description-busy");
            }
            descriptionPending = true;
            SdpObserver observer = new SdpAdapter() {
                @Override public void onCreateSuccess(SessionDescription description) {
                    event(() -> {
                        descriptionPending = false;
                        result.complete(description);
                    });
                }

                @Override public void onCreateFailure(String error) {
                    descriptionFailure(result, error);
                }
            };
            // If the native call throws right away, the flag is cleared so later description calls
            // are not blocked forever.
            try {
                if (offer) {
                    peer.createOffer(observer, new MediaConstraints());
                } else peer.createAnswer(observer, new MediaConstraints());
            } catch (RuntimeException error) {
                descriptionPending = false;
                throw error;
            }
        });
    }

    /**
     * Completes with null once the native set succeeds, or fails through descriptionFailure.
     */
    CompletableFuture<Void> applyLocalDescription(SessionDescription description) {
        return execute(result -> {
            if (descriptionPending) {
                throw new IllegalStateException("native-call-description-busy");
            }
            descriptionPending = true;
            try {
                peer.setLocalDescription(new SdpAdapter() {
                    @Override public void onSetSuccess() {
                        event(() -> {
                            descriptionPending = false;
                            result.complete(null);
                        });
                    }

                    @Override public void onSetFailure(String error) {
                        descriptionFailure(result, error);
                    }
                }, description);
            } catch (RuntimeException error) {
                descriptionPending = false;
                throw error;
            }
        });
    }

    /**
     * A closed channel is disposed first so a new one can take its place; an existing channel that
     * is not closed is kept, and the call still succeeds.
     */
    CompletableFuture<Void> createDataChannel() {
        return execute(result -> {
            retireClosedChannel();
            if (channel == null) adoptChannel(
                    peer.createDataChannel("aegis-data", reliableChannelInit()), true);
            result.complete(null);
        });
    }

    /**
     * Clears the busy flag and fails the future on the executor, the same path that success takes.
     */
    private void descriptionFailure(
            CompletableFuture<?> result,
            String error) {
        event(() -> {
            descriptionPending = false;
            result.completeExceptionally(new IllegalStateException(error));
        });
    }

    /**
     * SDP text longer than 131072 characters is refused. Directional inspection runs before the
     * native call, so a description that would break the bound mids is refused before it is
     * applied.
     */
    CompletableFuture<Void> remoteDescription(SessionDescription description) {
        return execute(result -> {
            if (description == null
                    || description.description == null
                    || description.description.length() > 131072) {
                throw new IllegalArgumentException("native-call-description");
            }
            if (descriptionPending) {
                throw new IllegalStateException("native-call-description-busy");
            }
            DirectionalVideoPlan directionalPlan =
                    inspectDirectionalVideo(description);
            descriptionPending = true;
            try {
                peer.setRemoteDescription(new SdpAdapter() {
                    @Override public void onSetSuccess() {
                        event(() -> {
                            descriptionPending = false;
                            // remoteSet lets candidate add candidates immediately. The directional
                            // mids are stored before rebinding because ensureMedia reads them.
                            remoteSet = true;
                            if (directionalPlan != null) {
                                directionalVideo = true;
                                remoteVideoSendMid = directionalPlan.sendMid;
                                remoteVideoReceiveMid = directionalPlan.receiveMid;
                            }
                            // Rebinding detaches the current video track and clears every sender
                            // and transceiver field, so ensureMedia reassigns them by the new
                            // mids; the calibration track then goes on the new send side. A
                            // failure here fails the future, although the remote description stays
                            // applied and buffered candidates are left unflushed.
                            if (directionalPlan != null && directionalPlan.needsAdoption) {
                                try {
                                    if (!video.setTrack(null, false)) {
                                        throw new IllegalStateException("native-video-directional-detach");
                                    }
                                    video = null;
                                    audio = null;
                                    videoTransceiver = null;
                                    audioTransceiver = null;
                                    videoReceiveTransceiver = null;
                                    ensureMedia();
                                    if (!video.setTrack(calibrationVideo, false)) {
                                        throw new IllegalStateException("native-video-directional-calibration");
                                    }
                                } catch (Exception error) {
                                    result.completeExceptionally(error);
                                    return;
                                }
                            }
                            // Buffered candidates are added in arrival order; the first rejection
                            // discards the rest and fails the call.
                            for (IceCandidate candidate : candidates) {
                                if (!peer.addIceCandidate(candidate)) {
                                    candidates.clear();
                                    result.completeExceptionally(
                                            new IllegalStateException(
                                                    "native-call-candidate-rejected"));
                                    return;
                                }
                            }
                            candidates.clear();
                            result.complete(null);
                        });
                    }

                    @Override public void onSetFailure(String error) {
                        descriptionFailure(result, error);
                    }
                }, description);
            } catch (RuntimeException error) {
                descriptionPending = false;
                throw error;
            }
        });
    }

    /**
     * Candidates are bounded to 8192 characters of sdp, a mid of at most 128 characters and an
     * m-line index from 0 to 32. Before a remote description, up to 128 are queued and the 129th
     * fails with native-call-candidate-limit; after it, each is added immediately and a false
     * result fails the future.
     */
    CompletableFuture<Void> candidate(IceCandidate candidate) {
        return execute(result -> {
            if (candidate == null || candidate.sdp == null ||
                    candidate.sdp.length() > 8192 || candidate.sdpMid == null ||
                    candidate.sdpMid.length() > 128 || candidate.sdpMLineIndex < 0 ||
                    candidate.sdpMLineIndex > 32) {
                throw new IllegalArgumentException("native-call-candidate");
            }
            if (remoteSet) {
                if (!peer.addIceCandidate(candidate)) {
                    throw new IllegalStateException("native-call-candidate-rejected");
                }
            } else if (candidates.size() < 128) candidates.add(candidate);
            else throw new IllegalStateException("native-call-candidate-limit");
            result.complete(null);
        });
    }

    CompletableFuture<Void> replaceVideo(VideoTrack nextVideo) {
        return replaceVideo(nextVideo, null);
    }

    /**
     * A real video track needs a calibration companion. While admitted, the sender carries
     * nextVideo if the filter accepts it and nothing otherwise; before admission it carries
     * nextCalibration. Example: not admitted, replaceVideo(camera, calib) sends calib and keeps
     * camera for admission. The fields change only after setTrack succeeds.
     */
    CompletableFuture<Void> replaceVideo(VideoTrack nextVideo, VideoTrack nextCalibration) {
        return execute(result -> {
            // Holds the monitor shared with admissionTicket, presentation and videoEnabled, which
            // run outside the executor, so they see the track fields change together.
            synchronized (NativeCallPeer.this) {
                ensureMedia();
                if (nextVideo != null && nextCalibration == null) {
                    throw new IllegalStateException("native-call-calibration-required");
                }
                MediaStreamTrack target = contentAdmitted
                        ? (nextVideo != null && videoAllowed.test(nextVideo) ? nextVideo : null)
                        : nextCalibration;
                if (!video.setTrack(target, false)) {
                    throw new IllegalStateException("native-call-video-source");
                }
                requestedVideo = nextVideo;
                calibrationVideo = nextCalibration;
                // Attaching a track reopens sending, send-only when directional and send-receive
                // otherwise; passing null leaves the direction unchanged.
                if (nextVideo != null && !videoTransceiver.setDirection(
                        directionalVideo
                                ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                                : RtpTransceiver.RtpTransceiverDirection.SEND_RECV)) {
                    throw new IllegalStateException("native-call-video-direction");
                }
                seedStartupBitrateIfReady();
                result.complete(null);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread. The epoch may not go backwards, and an opening
     * ticket must use the current epoch. Closing adopts the new epoch, bumps the counter and
     * closes content at once; opening only checks the identity and returns the counter. Example:
     * epoch 3 and counter 5, so admissionTicket(true, 3, "x") returns 5; if the connection drops
     * first, closeContent makes it 6 and admission(true, 3, "x", 5) fails as stale.
     */
    synchronized long admissionTicket(boolean open, long epoch, String identity) {
        if (closed.get() || epoch < admissionEpoch || (open && epoch != admissionEpoch)) {
            throw new IllegalStateException("native-call-admission-stale");
        }
        if (!open) {
            admissionEpoch = epoch;
            admissionInvalidation++;
            admissionIdentity = "";
            closeContentMedia();
            return admissionInvalidation;
        }
        if (identity.isEmpty()) throw new IllegalStateException("native-call-admission-identity");
        return admissionInvalidation;
    }

    synchronized void videoEnabled(VideoTrack track, boolean enabled) {
        // A track the filter rejects is disabled whatever enabled says.
        NativeCallMedia.setTrackEnabled(track, enabled && videoAllowed.test(track));
    }

    /**
     * Used on transport loss and on channel close or state change; unlike a closing ticket it
     * keeps the current epoch.
     */
    private synchronized void closeContent() {
        admissionInvalidation++;
        admissionIdentity = "";
        closeContentMedia();
    }

    /**
     * Runs every step even when an earlier one fails: video falls back to calibration, audio is
     * detached, the engine is told, encodings go inactive in preparation mode, and remote audio is
     * muted. The first failure is thrown, with later ones attached as suppressed, after the native
     * connection is closed.
     */
    private void closeContentMedia() {
        contentAdmitted = false;
        RuntimeException failure = null;
        try {
            if (video != null && !video.setTrack(calibrationVideo, false)) {
                throw new IllegalStateException("native-call-close-content");
            }
        } catch (RuntimeException error) { failure = error; }
        try {
            if (audio != null && !audio.setTrack(null, false)) {
                throw new IllegalStateException("native-call-close-audio-content");
            }
        } catch (RuntimeException error) {
            if (failure == null) failure = error; else failure.addSuppressed(error);
        }
        try { engine.contentAdmission(this, false); }
        catch (RuntimeException error) { if (failure == null) failure = error; else failure.addSuppressed(error); }
        // Only in preparation mode; otherwise encodings keep whatever active state they had.
        if (preparation) for (RtpSender sender : new RtpSender[] { audio, video }) {
            try { setEncodingActive(sender, false); }
            catch (RuntimeException error) {
                if (failure == null) failure = error; else failure.addSuppressed(error);
            }
        }
        for (AudioTrack remote : remoteAudio) {
            try { remote.setVolume(0); }
            catch (RuntimeException error) {
                if (failure == null) failure = error; else failure.addSuppressed(error);
            }
        }
        if (failure != null) {
            peer.close();
            throw failure;
        }
    }

    /**
     * Applies a ticket on the executor; the epoch and counter must equal the current values, so
     * any content close since the ticket makes it stale. Opening needs CONNECTED media and an open
     * data channel. Then the requested tracks replace calibration, with a filtered-out or absent
     * video track sending nothing; the identity is recorded, the engine is told, encodings follow
     * the caller's flags in preparation mode, and remote audio regains its volume if presented.
     */
    CompletableFuture<Void> admission(
            boolean open, long epoch, String identity, long invalidation) {
        return execute(result -> {
            synchronized (NativeCallPeer.this) {
                if (epoch != admissionEpoch || invalidation != admissionInvalidation) {
                    throw new IllegalStateException("native-call-admission-stale");
                }
                if (!open) {
                    closeContentMedia();
                } else {
                    if (!mediaConnected || channel == null || channel.state() != DataChannel.State.OPEN) {
                        throw new IllegalStateException("native-call-admission-transport");
                    }
                    try {
                        if (video != null && !video.setTrack(
                                requestedVideo == null || !videoAllowed.test(requestedVideo)
                                        ? null
                                        : requestedVideo,
                                false)) {
                            throw new IllegalStateException("native-call-admission-video");
                        }
                        if (audio != null
                                && !audio.setTrack(requestedAudio, false)) {
                            throw new IllegalStateException("native-call-admission-audio");
                        }
                        admissionIdentity = identity;
                        contentAdmitted = true;
                        engine.contentAdmission(this, true);
                        if (preparation) {
                            setEncodingActive(audio, audioSendActive);
                            setEncodingActive(video, videoSendActive);
                        }
                        for (AudioTrack remote : remoteAudio) {
                            remote.setVolume(presented ? volume : 0);
                        }
                    } catch (RuntimeException error) {
                        admissionIdentity = "";
                        try { closeContentMedia(); }
                        catch (RuntimeException cleanupError) { error.addSuppressed(cleanupError); }
                        throw error;
                    }
                }
                result.complete(null);
            }
        });
    }

    /**
     * videoCalibration and videoLive compare track ids, so they show which of the two tracks the
     * video sender carries right now; audioOpen mirrors open.
     */
    CompletableFuture<JSONObject> admissionState() {
        return execute(result -> {
            MediaStreamTrack live = video == null ? null : video.track();
            try {
                result.complete(new JSONObject().put("open", contentAdmitted)
                        .put("audioSourceAttached", audio != null
                                && audio.track() != null)
                        .put("audioOpen", contentAdmitted)
                        .put("epoch", admissionEpoch)
                        .put("videoCalibration", live != null && calibrationVideo != null
                                && live.id().equals(calibrationVideo.id()))
                        .put("videoLive", live != null && requestedVideo != null
                                && live.id().equals(requestedVideo.id())));
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
        });
    }

    CompletableFuture<Void> replaceAudio(AudioTrack nextAudio) {
        return replaceAudio(nextAudio, null);
    }

    /**
     * Unlike video, no audio is sent before admission: the sender gets null until content is
     * admitted, and nextCalibration is only stored. A non-null nextAudio sets the transceiver to
     * send-receive.
     */
    CompletableFuture<Void> replaceAudio(AudioTrack nextAudio, AudioTrack nextCalibration) {
        return execute(result -> {
            synchronized (NativeCallPeer.this) {
                ensureMedia();
                if (nextAudio != null && nextCalibration == null) {
                    throw new IllegalStateException("native-call-audio-calibration-required");
                }
                AudioTrack target = contentAdmitted ? nextAudio : null;
                if (!audio.setTrack(target, false)) {
            throw new IllegalStateException("native-call-audio-source");
                }
                requestedAudio = nextAudio;
                calibrationAudio = nextCalibration;
                if (nextAudio != null && !audioTransceiver.setDirection(
                        RtpTransceiver.RtpTransceiverDirection.SEND_RECV)) {
                    throw new IllegalStateException("native-call-audio-direction");
                }
                result.complete(null);
            }
        });
    }

    /**
     * Runs synchronously. The first hide turns preparation on for good, and every remote track's
     * volume is recomputed, with 0 unless content is admitted and presented; it does not change
     * sender encodings itself.
     */
    synchronized void presentation(boolean nextPresented, double nextVolume) {
        if (!nextPresented) preparation = true;
        presented = nextPresented;
        volume = nextVolume;
        for (AudioTrack remote : remoteAudio) {
            remote.setVolume(contentAdmitted && presented ? volume : 0);
        }
    }

    /**
     * Null senders and senders without encodings are skipped; otherwise every encoding gets the
     * same flag before the parameters are applied.
     */
    private void setEncodingActive(RtpSender sender, boolean active) {
        if (sender == null) return;
        RtpParameters parameters = sender.getParameters();
        if (parameters.encodings.isEmpty()) return;
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.active = active;
        }
        if (!encodingSetter.test(sender, parameters)) {
            throw new IllegalStateException("native-candidate-transmission-state");
        }
    }

    // The descriptor exposes the RtpSender id plus a subset of RTCRtpSendParameters.
    CompletableFuture<JSONObject> senderParameters(String kind) {
        // Any kind other than "audio" reads the video sender.
        return execute(result -> {
            ensureMedia();
            try {
                result.complete(parametersJson("audio".equals(kind) ? audio : video, kind));
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
        });
    }

    /**
     * Shapes the native parameters into browser-style fields. In preparation mode before
     * admission, active reports the caller's requested flag rather than the forced-off native
     * value. mimeType is built as kind plus "/" plus the codec name, fmtp pairs are joined with
     * ";" in map order, and a degradation preference such as MAINTAIN_FRAMERATE becomes
     * "maintain-framerate".
     */
    private JSONObject parametersJson(RtpSender sender, String kind) throws Exception {
        RtpParameters parameters = sender.getParameters();
        JSONArray encodings = new JSONArray();
        JSONArray codecs = new JSONArray();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            boolean active = preparation && !contentAdmitted
                    ? ("audio".equals(kind) ? audioSendActive : videoSendActive)
                    : encoding.active;
            JSONObject descriptor = new JSONObject().put("active", active);
            if (encoding.maxBitrateBps != null)
                descriptor.put("maxBitrate", encoding.maxBitrateBps);
            if (encoding.maxFramerate != null)
                descriptor.put("maxFramerate", encoding.maxFramerate);
            if (encoding.scaleResolutionDownBy != null)
                descriptor.put("scaleResolutionDownBy", encoding.scaleResolutionDownBy);
            encodings.put(descriptor);
        }
        for (RtpParameters.Codec codec : parameters.codecs) {
            List<String> fmtp = new ArrayList<>();
            for (Map.Entry<String, String> parameter : codec.parameters.entrySet()) {
                fmtp.add(parameter.getKey() + "=" + parameter.getValue());
            }
            JSONObject descriptor = new JSONObject()
                    .put("payloadType", codec.payloadType)
                    .put("mimeType", kind + "/" + codec.name)
                    .put("clockRate", codec.clockRate)
                    .put("sdpFmtpLine", String.join(";", fmtp));
            if (codec.numChannels != null) descriptor.put("channels", codec.numChannels);
            codecs.put(descriptor);
        }
        JSONObject result = new JSONObject()
                .put("senderId", sender.id())
                .put("encodings", encodings)
                .put("codecs", codecs);
        if (parameters.degradationPreference != null) {
            result.put("degradationPreference",
                    parameters.degradationPreference.name()
                            .toLowerCase(Locale.ROOT)
                            .replace('_', '-'));
        }
        return result;
    }

    /**
     * Only the first requested encoding is read, and it is applied to every native encoding; an
     * empty encodings array fails with a JSONException. A codec field is refused because codec
     * choice goes through codecPreferences and negotiation. Any call for video also sets a startup
     * estimate of 4,500,000 bps.
     */
    CompletableFuture<JSONObject> senderParameters(String kind, JSONObject requested) {
        return execute(result -> {
            ensureMedia();
            try {
                RtpSender sender = "audio".equals(kind) ? audio : video;
                RtpParameters parameters = sender.getParameters();
                JSONObject target = requested.getJSONArray("encodings").getJSONObject(0);
                if (target.has("codec")) {
                    throw new UnsupportedOperationException(
                            "native-codec-selection-requires-negotiation");
                }
                // The requested flag is stored even when preparation keeps the native encoding
                // off, so admission can apply it later.
                boolean active = target.optBoolean("active", true);
                if ("audio".equals(kind)) audioSendActive = active;
                else videoSendActive = active;
                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    encoding.active = active && (!preparation || contentAdmitted);
                    // Values below 64000 are raised to it, so 30000 becomes 64000; an absent or
                    // null maxBitrate clears the limit.
                    encoding.maxBitrateBps = target.has("maxBitrate")
                            && !target.isNull("maxBitrate")
                                    ? Math.max(64000, target.getInt("maxBitrate"))
                                    : null;
                    if (target.has("maxFramerate")) {
                        // Clamped to 1..60, so 0 becomes 1 and 120 becomes 60;
                        // scaleResolutionDownBy below 1 becomes 1.
                        encoding.maxFramerate = Math.max(
                                1, Math.min(60, target.getInt("maxFramerate")));
                    }
                    if (target.has("scaleResolutionDownBy")) {
                        encoding.scaleResolutionDownBy = Math.max(
                                1, target.getDouble("scaleResolutionDownBy"));
                    }
                    // Only "high" changes priorities, setting bitratePriority to 4 and
                    // networkPriority to 3; any other value leaves the current ones.
                    if ("high".equals(target.optString("priority"))) {
                        encoding.bitratePriority = 4;
                    }
                    if ("high".equals(target.optString("networkPriority"))) {
                        encoding.networkPriority = 3;
                    }
                }
                // An absent or unrecognised value leaves the current degradation preference.
                String degradation = requested.optString("degradationPreference");
                if ("maintain-framerate".equals(degradation)) {
                    parameters.degradationPreference =
                            RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
                } else if ("maintain-resolution".equals(degradation)) {
                    parameters.degradationPreference =
                            RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
                } else if ("balanced".equals(degradation)) {
                    parameters.degradationPreference =
                            RtpParameters.DegradationPreference.BALANCED;
                }
                if (!sender.setParameters(parameters)) {
                    throw new IllegalStateException("native-sender-parameters");
                }
                if ("video".equals(kind)) {
                    // The estimate is only stored here; seeding waits until media is connected and
                    // a track is attached.
                    startupVideoBitrateBps = 4500000;
                    seedStartupBitrateIfReady();
                }
                result.complete(parametersJson(sender, kind));
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
        });
    }

    CompletableFuture<Void> codecPreferences(String kind, JSONArray requested) {
        return codecPreferences(kind, "", requested);
    }

    /**
     * Non-video kinds succeed without change. Role must be empty, "send" or "receive"; the send
     * role means something only in directional mode, where it uses sender capabilities and the
     * send transceiver. Every other case uses receiver capabilities and, if directional, the
     * receive transceiver. Matches are kept in request order with duplicates skipped.
     */
    CompletableFuture<Void> codecPreferences(
            String kind, String role, JSONArray requested) {
        return execute(result -> {
            ensureMedia();
            try {
                if (!"video".equals(kind)) {
                    result.complete(null);
                    return;
                }
                if (!role.isEmpty() && !role.equals("send") && !role.equals("receive")) {
                    throw new IllegalArgumentException("native-codec-role");
                }
                boolean sendRole = directionalVideo && role.equals("send");
                RtpCapabilities capabilities = sendRole
                        ? engine.peerConnectionFactory().getRtpSenderCapabilities(
                                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
                        : engine.peerConnectionFactory().getRtpReceiverCapabilities(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
                List<RtpCapabilities.CodecCapability> selected = new ArrayList<>();
                for (int index = 0; index < requested.length(); index++) {
                    JSONObject request = requested.getJSONObject(index);
                    List<String> fmtp = new ArrayList<>();
                    for (String parameter : request.optString("sdpFmtpLine").split(";")) {
                        if (!parameter.trim().isEmpty()) fmtp.add(parameter.trim());
                    }
                    Collections.sort(fmtp);
                    // Example: mimeType "video/H264", clockRate 90000, no channels and fmtp
                    // "packetization-mode=1;level-asymmetry-allowed=1" give
                    // "video/h264|90000|~|level-asymmetry-allowed=1;packetization-mode=1"; sorting
                    // makes the fmtp order irrelevant.
                    String wanted = request.optString("mimeType").toLowerCase(Locale.ROOT)
                            + "|" + request.optInt("clockRate")
                            + "|" + (request.has("channels") ? request.optInt("channels") : "~")
                            + "|" + String.join(";", fmtp);
                    // Every capability whose variant key matches is selected, each only once.
                    for (RtpCapabilities.CodecCapability candidate : capabilities.codecs) {
                        if (NativeVideoPolicy.codecVariantKey(candidate)
                                        .equals(wanted)
                                && !selected.contains(candidate)) {
                            selected.add(candidate);
                        }
                    }
                }
                // Fails when none of the requested codecs matched; an empty request passes and
                // clears the preferences.
                if (selected.isEmpty() && requested.length() > 0) {
                    throw new IllegalArgumentException("native-codec-preferences");
                }
                RtpTransceiver selectedTransceiver =
                        directionalVideo && !sendRole
                                ? videoReceiveTransceiver : videoTransceiver;
                RtcError error = selectedTransceiver.setCodecPreferences(selected);
                if (error == null || error.isError()) {
                    throw new IllegalStateException("native-codec-preferences");
                }
                result.complete(null);
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
        });
    }

    /**
     * Only marks ICE for restart; new credentials appear in the next offer, which this call does
     * not create.
     */
    CompletableFuture<Void> restartIce() {
        return execute(result -> {
            peer.restartIce();
            result.complete(null);
        });
    }

    /**
     * Content closes first, so admission ends before the channel goes. The closed channel stays
     * assigned until retireClosedChannel disposes it on the next adoptChannel or
     * createDataChannel.
     */
    CompletableFuture<Void> closeDataChannel() {
        return execute(result -> {
            closeContent();
            if (channel != null) channel.close();
            result.complete(null);
        });
    }

    CompletableFuture<RTCStatsReport> stats() {
        // The report is completed through event, so once the peer is closed the callback is
        // dropped and the future is failed by close instead.
        return execute(result -> peer.getStats(report -> event(() -> result.complete(report))));
    }

    /**
     * Checks on the caller's thread: over 65536 bytes fails, and if reserving the bytes pushes the
     * total past 1 MiB the reservation is undone and false is returned without queueing. Example:
     * with 1,000,000 bytes reserved, a 60,000-byte message makes 1,060,000, which exceeds
     * 1,048,576, so the result is false. The payload is cloned so later changes by the caller do
     * not alter what is sent.
     */
    CompletableFuture<Boolean> send(byte[] payload, boolean binary) {
        if (payload == null || payload.length > MAX_MESSAGE_BYTES) {
            CompletableFuture<Boolean> invalid = new CompletableFuture<>();
            invalid.completeExceptionally(new IllegalArgumentException("native-call-message-size"));
            return invalid;
        }
        if (outgoingBytes.addAndGet(payload.length) > MAX_BUFFERED_BYTES) {
            outgoingBytes.addAndGet(-payload.length);
            return CompletableFuture.completedFuture(false);
        }
        byte[] owned = payload.clone();
        CompletableFuture<Boolean> sent = execute(result -> {
            if (channel == null || channel.state() != DataChannel.State.OPEN) {
                throw new IllegalStateException("native-call-data-closed");
            }
            // Checked again against the channel's own buffer; false signals backpressure, not an
            // error.
            if (channel.bufferedAmount() + owned.length > MAX_BUFFERED_BYTES) {
                result.complete(false);
                return;
            }
            // Before admission only text whose JSON type is in the list passes; binary or
            // unparsable text gets the type "" and is refused.
            if (!contentAdmitted) {
                String messageType = "";
                if (!binary) {
                    try {
                        messageType = new JSONObject(new String(
                                owned, StandardCharsets.UTF_8)).optString("type");
                    } catch (Exception ignored) {}
                }
                if (!Set.of(
                        "media-state",
                        "media-ready",
                        "admission-commit",
                        "media-repair-request",
                        "screen-share-state",
                        "screen-share-transition",
                        "screen-share-transition-ack",
                        "screen-share-transition-abort",
                        "call-health").contains(messageType)) {
                    throw new IllegalStateException("native-call-content-not-admitted");
                }
            }
            result.complete(channel.send(new DataChannel.Buffer(
                    ByteBuffer.wrap(owned), binary)));
        });
        // Releases the reservation however the future ends, including early retirement.
        sent.whenComplete((ignored, error) -> outgoingBytes.addAndGet(-owned.length));
        return sent;
    }

    /**
     * Only a CLOSED channel is dropped; one that is connecting or closing stays. The observer is
     * unregistered before dispose so no callback reaches a disposed channel.
     */
    private void retireClosedChannel() {
        if (channel != null && channel.state() == DataChannel.State.CLOSED) {
            DataChannel closedChannel = channel;
            channel = null;
            closedChannel.unregisterObserver();
            closedChannel.dispose();
        }
    }

    private static DataChannel.Init reliableChannelInit() {
        // Ordered and reliable; -1 leaves both retransmission limits unset.
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        init.maxRetransmitTimeMs = -1;
        init.maxRetransmits = -1;
        // Not pre-negotiated, so the channel is announced in-band and the remote receives it
        // through onDataChannel.
        init.negotiated = false;
        return init;
    }

    /**
     * Channels announced by the remote are marked as not local.
     */
    private void adoptChannel(DataChannel opened) {
        adoptChannel(opened, false);
    }

    /**
     * Keeps at most one channel, labelled "aegis-data"; one with another label, or one arriving
     * while a live channel exists, is closed, disposed and reported as
     * native-call-unexpected-channel. Observer callbacks go through event and are ignored once
     * another channel has replaced this one.
     */
    private void adoptChannel(DataChannel opened, boolean local) {
        if (opened == null) throw new IllegalStateException("native-call-data-channel");
        retireClosedChannel();
        if (channel != null || !"aegis-data".equals(opened.label())) {
            opened.close();
            opened.dispose();
            listener.error("native-call-unexpected-channel");
            return;
        }
        channel = opened;
        channelLocal = local;
        opened.registerObserver(new DataChannel.Observer() {
            @Override public void onStateChange() {
                event(() -> {
                    if (channel == opened) {
                        // Any state other than OPEN ends admission, since admission requires an
                        // open channel.
                        if (opened.state() != DataChannel.State.OPEN) closeContent();
                        listener.dataState(opened.state(), opened.bufferedAmount(),
                                opened.id(), channelLocal);
                    }
                });
            }

            @Override public void onBufferedAmountChange(long previousAmount) {
                event(() -> {
                    if (channel == opened) {
                        listener.dataState(opened.state(), opened.bufferedAmount(), opened.id(), channelLocal);
                    }
                });
            }

            // Runs on a WebRTC thread: the size and buffer checks happen here, and the bytes are
            // copied through a duplicate, leaving the buffer's position untouched, before delivery
            // is handed to the executor.
            @Override public void onMessage(DataChannel.Buffer buffer) {
                int length = buffer.data.remaining();
                if (length > MAX_MESSAGE_BYTES) {
                    event(() -> {
                        try {
                            listener.error("native-call-incoming-message-size");
                        } finally {
                            // An oversized message closes whichever channel is current when the
                            // event runs.
                            if (channel != null) channel.close();
                        }
                    });
                    return;
                }
                // Example: with 1,000,000 bytes still undelivered, a 60,000-byte message exceeds
                // 1,048,576, is dropped, and the channel is closed.
                if (incomingBytes.addAndGet(length) > MAX_BUFFERED_BYTES) {
                    incomingBytes.addAndGet(-length);
                    event(() -> {
                        try {
                            listener.error("native-call-incoming-overflow");
                        } finally {
                            if (channel != null) channel.close();
                        }
                    });
                    return;
                }
                byte[] payload = new byte[length];
                buffer.data.duplicate().get(payload);
                event(() -> {
                    try {
                        // Delivered only while this channel is still current; the byte count is
                        // released either way.
                        if (channel == opened) listener.message(payload, buffer.binary);
                    } finally {
                        incomingBytes.addAndGet(-length);
                    }
                });
            }
        });
        // Reports the initial state at once, before any observer callback arrives.
        listener.dataState(opened.state(), opened.bufferedAmount(), opened.id(), channelLocal);
    }

    /**
     * Only the first call does the work; later calls return the same retirement future. Content
     * media is closed synchronously under the monitor, every open future fails with
     * native-call-retired, and the channel and connection are released on the engine's release
     * path. A media failure does not stop the release: it fails retirement, attached as suppressed
     * if release also fails.
     */
    CompletableFuture<Void> close() {
        if (!closed.compareAndSet(false, true)) return retirement;
        RuntimeException mediaReleaseFailure = null;
        try {
            synchronized (NativeCallPeer.this) {
                closeContentMedia();
            }
        } catch (RuntimeException error) {
            mediaReleaseFailure = error;
        }
        RuntimeException capturedFailure = mediaReleaseFailure;
        // Failing these here means callers do not wait on work the executor will now skip.
        for (CompletableFuture<?> operation : pending) {
            operation.completeExceptionally(retired());
        }
        try {
            engine.releaseAsync(() -> {
                Exception closeFailure = null;
                try {
                    candidates.clear();
                    try {
                        if (channel != null) {
                            try {
                                channel.unregisterObserver();
                                channel.close();
                            } finally {
                                channel.dispose();
                            }
                        }
                    } finally {
                        // The nested finally blocks make peer.close and dispose run even if
                        // channel cleanup throws, and dispose run even if close throws.
                        try {
                            peer.close();
                        } finally {
                            peer.dispose();
                        }
                    }
                } catch (Exception error) {
                    closeFailure = error;
                }
                if (capturedFailure != null) {
                    if (closeFailure == null) closeFailure = capturedFailure;
                    else closeFailure.addSuppressed(capturedFailure);
                }
                if (closeFailure == null) retirement.complete(null);
                else retirement.completeExceptionally(closeFailure);
            });
        } catch (RuntimeException error) {
            // If the engine refuses the release task, retirement fails with the engine's
            // exception.
            retirement.completeExceptionally(error);
        }
        return retirement;
    }

    /**
     * Called on connection, after video track changes and after video parameter changes, so
     * whichever condition is met last triggers the seeding. Only the start value is passed,
     * leaving the minimum and maximum null; a false result is logged and retried on the next
     * trigger.
     */
    private void seedStartupBitrateIfReady() {
        if (startupBitrateSeeded || !mediaConnected
                || startupVideoBitrateBps <= 0 || video == null
                || video.track() == null) return;
        if (peer.setBitrate(null, startupVideoBitrateBps, null)) {
            startupBitrateSeeded = true;
        } else Log.w("AegisNativeCall", "Native startup bitrate estimate was not applied");
    }

    /**
     * Receives connection, signaling, ICE, track, data-channel and error notifications. The
     * four-argument dataState forwards to the two-argument form unless overridden, so implementers
     * that ignore the channel id and origin need only the shorter one.
     */
    interface Listener {
        void connection(PeerConnection.PeerConnectionState state);
        default void ice(PeerConnection.IceConnectionState state) {}
        default void signaling(PeerConnection.SignalingState state) {}
        default void gathering(PeerConnection.IceGatheringState state) {}
        void candidate(IceCandidate candidate);
        void track(MediaStreamTrack track);
        void dataState(DataChannel.State state, long bufferedAmount);
        default void dataState(
                DataChannel.State state, long bufferedAmount, int channelId, boolean local) {
            dataState(state, bufferedAmount);
        }
        void message(byte[] message, boolean binary);
        void error(String message);
    }
}
