/*
 * Streams the local microphone to one remote peer over a send-only WebRTC connection and reports
 * signaling through a Listener. Construction builds the audio source, track and peer connection.
 * start creates and applies the local offer, and the caller then passes the remote answer to
 * setAnswer and remote candidates to addRemoteCandidate. Candidates that arrive before the answer
 * is applied are buffered and added once it succeeds. The stopped flag, set once by stop, turns
 * later callbacks into no-ops, and the native objects are released through the engine outside the
 * lock.
 */
package work.unjargon.aegis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class NativeMicrophoneSession {
    /**
     * Every callback carries the id returned by id().
     */
    interface Listener {
        void onOffer(String id, String sdp);
        void onCandidate(String id, IceCandidate candidate);
        void onState(String id, String state);
        void onStopped(String id);
        void onError(String id, String error);
    }

    private final String id = UUID.randomUUID().toString();
    private final NativeRtcEngine engine;
    private final Listener listener;
    /**
     * Remote candidates held until the answer is applied; guarded by this object's lock.
     */
    private final List<IceCandidate> pending = new ArrayList<>();
    private AudioSource source;
    private AudioTrack track;
    private PeerConnection peer;
    /**
     * Volatile because the peer connection observer reads it without taking the lock.
     */
    private volatile boolean stopped;
    private boolean started;
    /**
     * Set only after setRemoteDescription succeeds; until then addRemoteCandidate buffers into
     * pending.
     */
    private boolean remoteSet;

    NativeMicrophoneSession(NativeRtcEngine engine, Listener listener) {
        this.engine = engine;
        this.listener = listener;
        // Optional constraints ask for echo cancellation, noise suppression and automatic gain
        // control.
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        source = engine.peerConnectionFactory().createAudioSource(constraints);
        track = engine.peerConnectionFactory().createAudioTrack("aegis-native-microphone", source);
        track.setEnabled(true);
        // Uses one public STUN server; max-bundle puts all media on a single transport.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(
                Arrays.asList(
                        PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()
                )
        );
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        try {
            peer = engine.peerConnectionFactory().createPeerConnection(configuration, new Observer());
            if (peer == null) {
                throw new IllegalStateException("microphone-peer-connection");
            }
            if (peer.addTrack(track, Arrays.asList("aegis-native-microphone")) == null) {
                throw new IllegalStateException("microphone-sender");
            }
        } catch (RuntimeException failure) {
            // A construction that fails frees the peer, track and source it made.
            if (peer != null) peer.dispose();
            track.dispose();
            source.dispose();
            throw failure;
        }
    }

    String id() {
        return id;
    }

    /**
     * Allowed once per session; a second call throws even if the first offer failed.
     */
    synchronized void start() {
        requireActive();
        if (started) {
            throw new IllegalStateException("microphone-session-started");
        }
        started = true;
        MediaConstraints constraints = new MediaConstraints();
        // Both receive options are off, so the offer only sends the microphone track.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        peer.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                // Checks stopped again under the lock because stop may have run while the offer
                // was being created.
                synchronized (NativeMicrophoneSession.this) {
                    if (stopped) return;
                    peer.setLocalDescription(new SimpleSdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            // onOffer fires only after the local description is applied, so the
                            // listener never relays an offer the peer has not adopted.
                            if (!stopped) {
                                listener.onOffer(id, description.description);
                            }
                        }

                        @Override
                        public void onSetFailure(String error) {
                            fail("microphone-local-description");
                        }
                    }, description);
                }
            }

            @Override
            public void onCreateFailure(String error) {
                fail("microphone-offer");
            }
        }, constraints);
    }

    synchronized void setAnswer(String sdp) {
        requireActive();
        // Null, empty or over-131072-character answers are refused before they reach the peer
        // connection.
        if (sdp == null || sdp.isEmpty() || sdp.length() > 131072) {
            throw new IllegalArgumentException("microphone-answer");
        }
        peer.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                synchronized (NativeMicrophoneSession.this) {
                    if (stopped) return;
                    // Setting remoteSet and draining pending under one lock means a candidate is
                    // either buffered before this drain or sent directly afterwards, and none is
                    // lost in between.
                    remoteSet = true;
                    for (IceCandidate candidate : pending) {
                        peer.addIceCandidate(candidate);
                    }
                    pending.clear();
                }
            }

            @Override
            public void onSetFailure(String error) {
                fail("microphone-remote-description");
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    void addRemoteCandidate(String mid, int index, String candidate) {
        // Arguments are checked before the lock is taken; index is limited to 0 through 32 and the
        // candidate string to 8192 characters.
        if (candidate == null || candidate.isEmpty() || candidate.length() > 8192
                || mid == null || mid.length() > 128 || index < 0 || index > 32) {
            throw new IllegalArgumentException("microphone-candidate");
        }
        IceCandidate remote = new IceCandidate(mid, index, candidate);
        synchronized (this) {
            requireActive();
            if (!remoteSet) {
                // At most 128 candidates are buffered; further ones arriving before the answer are
                // dropped silently.
                if (pending.size() < 128) {
                    pending.add(remote);
                }
                return;
            }
        }
        // Once the answer is applied, the candidate is added through engine.executeAsync rather
        // than on the caller's thread.
        engine.executeAsync(() -> {
            PeerConnection currentPeer;
            // Checked again inside the task because stop may run between queuing and execution.
            synchronized (this) {
                if (stopped || peer == null) return;
                currentPeer = peer;
            }
            currentPeer.addIceCandidate(remote);
        });
    }

    /**
     * Only the first call clears state, notifies onStopped and releases the native objects; later
     * calls return at once.
     */
    void stop() {
        PeerConnection currentPeer;
        AudioTrack currentTrack;
        AudioSource currentSource;
        // References are copied under the lock; the listener call and the release run outside it.
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            currentPeer = peer;
            currentTrack = track;
            currentSource = source;
            pending.clear();
        }
        listener.onStopped(id);
        // Close comes before dispose; each step swallows its own exception so one failure does not
        // skip the rest.
        engine.releaseAsync(() -> {
            if (currentPeer != null) {
                try { currentPeer.close(); } catch (Exception ignored) {}
            }
            if (currentPeer != null) {
                try { currentPeer.dispose(); } catch (Exception ignored) {}
            }
            if (currentTrack != null) {
                try { currentTrack.dispose(); } catch (Exception ignored) {}
            }
            if (currentSource != null) {
                try { currentSource.dispose(); } catch (Exception ignored) {}
            }
        });
    }

    private void requireActive() {
        if (stopped || peer == null) {
            throw new IllegalStateException("microphone-session-inactive");
        }
    }

    /**
     * Reports the error before stopping, so onError comes before onStopped; once stopped it does
     * nothing.
     */
    private void fail(String message) {
        if (!stopped) {
            listener.onError(id, message);
            stop();
        }
    }

    private final class Observer implements PeerConnection.Observer {
        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            if (!stopped) {
                // The state is passed in lowercase, for example CONNECTED becomes "connected".
                listener.onState(id, state.name().toLowerCase(Locale.ROOT));
            }
            // A failed connection ends the session through fail, after the state has been
            // reported.
            if (state == PeerConnection.PeerConnectionState.FAILED) {
                fail("microphone-connection-failed");
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (!stopped && candidate != null) {
                listener.onCandidate(id, candidate);
            }
        }

        /**
         * The remaining observer events are ignored.
         */
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel channel) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }

    /**
     * No-op base class, so each SDP call overrides only the callbacks it needs.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }
}
