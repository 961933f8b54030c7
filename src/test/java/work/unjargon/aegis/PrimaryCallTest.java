/*
 * Drives the page's call.* requests against the app's primary call session. Each remote
 * participant is a separate PeerConnection that the test wires to the page by hand. connect and
 * answer run the two signalling orders, caller and callee. Each forwards one ICE candidate from
 * the remote side and waits for page events before returning the Remote. Page-to-peer data goes as
 * encoded NativeDataFrame posts, each matched to its reply by request id; peer-to-page data
 * arrives as frames the page collects and then acknowledges. While the page holds the session
 * through the bound service, another owner is refused; after call.close or a new bound generation,
 * another owner can acquire and release it.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** The primary call (call.*) as the page drives it, with remote peers played by stand-in PeerConnections. */
@RunWith(RobolectricTestRunner.class)
public class PrimaryCallTest {
    @After
    public void close() {
        // Runs after each test so that a page or session left by one test does not carry into the
        // next.
        PageHarness.closeAll();
    }

    /** A remote participant: a PeerConnection of its own that the test signals through the page. */
    static final class Remote implements PeerConnection.Observer, DataChannel.Observer {
        /**
         * Each Remote builds its own factory, so its connection is independent of the app's
         * session.
         */
        final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        /**
         * An empty ICE server list, so this side gathers only local candidates; the Remote itself
         * observes every connection event.
         */
        final PeerConnection pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), this);
        /**
         * Candidates, states and messages are appended from WebRTC callbacks while the test thread
         * polls them, hence copy-on-write lists.
         */
        final List<IceCandidate> candidates = new CopyOnWriteArrayList<>();
        final List<PeerConnection.PeerConnectionState> states = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        /**
         * Set in onDataChannel from a callback and read by send on the test thread, so volatile
         * makes the write visible there; send needs it set first.
         */
        volatile DataChannel channel;

        /** The SDP answer to a page's offer. */
        String answer(String offer) {
            // Applies the offer as remote description, creates and applies the answer through
            // describe, and returns only the SDP text.
            return describe(false, new SessionDescription(SessionDescription.Type.OFFER, offer)).description;
        }

        List<IceCandidate> gathered() {
            // Returns the live list once at least one candidate has arrived; it may keep growing
            // afterwards.
            PageHarness.waitFor(() -> !candidates.isEmpty());
            return candidates;
        }

        void await(PeerConnection.PeerConnectionState state) {
            // Passes once the state has been seen at any point, not only if it is the current one.
            PageHarness.waitFor(() -> states.contains(state));
        }

        /**
         * Creates an offer (offer true) or an answer, applies it as local description and returns
         * it. With a remote description, creation waits for setRemoteDescription to succeed,
         * because an answer needs the remote offer in place; without one it creates at once. Both
         * steps block on futures, so the method returns only after the local description is set.
         */
        SessionDescription describe(boolean offer, SessionDescription remote) {
            CompletableFuture<SessionDescription> done = new CompletableFuture<>();
            Runnable create = () -> {
                Sdp created = new Sdp(done);
                if (offer) pc.createOffer(created, new MediaConstraints());
                else pc.createAnswer(created, new MediaConstraints());
            };
            if (remote == null) create.run();
            else pc.setRemoteDescription(new Sdp(null) {
                @Override public void onSetSuccess() { create.run(); }
            }, remote);
            PageHarness.waitFor(done::isDone);
            SessionDescription local = done.join();
            CompletableFuture<SessionDescription> set = new CompletableFuture<>();
            // Applying the local description is what starts this side's ICE gathering, which later
            // fills candidates.
            pc.setLocalDescription(new Sdp(null) {
                @Override public void onSetSuccess() { set.complete(local); }
            }, local);
            PageHarness.waitFor(set::isDone);
            return local;
        }

        void accept(SessionDescription answer) {
            // Caller side: applies the page's answer and blocks until it is set.
            CompletableFuture<Void> set = new CompletableFuture<>();
            pc.setRemoteDescription(new Sdp(null) {
                @Override public void onSetSuccess() { set.complete(null); }
            }, answer);
            PageHarness.waitFor(set::isDone);
        }

        void send(String text) {
            // Sent as a non-binary buffer holding the UTF-8 bytes of the text.
            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
        }

        @Override public void onIceCandidate(IceCandidate candidate) { candidates.add(candidate); }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) { states.add(state); }
        @Override public void onDataChannel(DataChannel dataChannel) {
            // Registering the Remote routes this channel's messages to onMessage. In connect the
            // page-created channel arrives here; answer calls this directly with the Remote's own
            // channel.
            dataChannel.registerObserver(this);
            channel = dataChannel;
        }
        @Override public void onMessage(DataChannel.Buffer buffer) {
            // Copies the bytes remaining from the buffer's current position, then decodes them as
            // UTF-8.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            messages.add(new String(bytes, StandardCharsets.UTF_8));
        }
        @Override public void onSignalingChange(PeerConnection.SignalingState newState) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
        @Override public void onBufferedAmountChange(long previousAmount) {}
        @Override public void onStateChange() {}
    }

    /**
     * Adapts SdpObserver: a successful create completes the given future, and any create or set
     * failure throws an AssertionError carrying the library's error text. onSetSuccess does
     * nothing here; callers override it to complete their own futures.
     */
    static class Sdp implements SdpObserver {
        final CompletableFuture<SessionDescription> created;

        Sdp(CompletableFuture<SessionDescription> created) { this.created = created; }

        @Override public void onCreateSuccess(SessionDescription description) { created.complete(description); }
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { throw new AssertionError(error); }
        @Override public void onSetFailure(String error) { throw new AssertionError(error); }
    }

    /** A listener that drops everything (another owner's session). */
    static class Quiet implements NativeCallSession.Listener {
        @Override public void media(String event, JSONObject value) {}
        @Override public void connection(PeerConnection.PeerConnectionState state) {}
        @Override public void candidate(IceCandidate candidate) {}
        @Override public void track(org.webrtc.MediaStreamTrack track) {}
        @Override public void dataState(DataChannel.State state, long bufferedAmount) {}
        @Override public void message(byte[] message, boolean binary) {}
        @Override public void error(String message) {}
    }

    /**
     * Builds an object from alternating key, value arguments. Keys must be Strings and the count
     * even, or the cast or pairs[i + 1] throws; for example, json("peer", "p", "prospective",
     * true) gives {"peer":"p","prospective":true}.
     */
    static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }

    static Object result(JSONObject reply) throws Exception {
        // Any reply with ok false throws AssertionError with the whole reply, so wrapping a
        // request in result also asserts that it succeeded.
        if (!reply.getBoolean("ok")) throw new AssertionError("refused: " + reply);
        return reply.get("result");
    }

    static JSONObject description(SessionDescription sdp, String peer) throws Exception {
        // Shapes a description as call.remoteDescription expects: the peer, the type as "offer" or
        // "answer" from canonicalForm, and the SDP text.
        return json("peer", peer, "type", sdp.type.canonicalForm(), "sdp", sdp.description);
    }

    /** The app's offer answered by the remote, candidates exchanged both ways through the page. */
    static Remote connect(PageHarness page, String peer, boolean prospective) throws Exception {
        // The single ICE server entry goes to the page's createPeer; the Remote itself uses none.
        JSONObject ice = json("urls", "stun:stun.example.org:3478");
        assertEquals(true, result(page.request("call.createPeer",
                json("peer", peer, "iceServers", new JSONArray().put(ice), "prospective", prospective))));
        // The data channel is requested before the offer, so the offer already describes it; the
        // Remote learns of it later through onDataChannel.
        assertEquals(true, result(page.request("call.dataChannel", json("peer", peer))));
        JSONObject offer = (JSONObject) result(page.request("call.offer", json("peer", peer)));
        assertEquals("offer", offer.getString("type"));
        // The page applies its own offer through a separate request. The first primary-candidate
        // event for this peer is awaited only after that step.
        result(page.request("call.localDescription", json("peer", peer, "type", "offer", "sdp", offer.getString("sdp"))));
        JSONObject candidate = page.await(m -> "primary-candidate".equals(m.optString("name"))
                && peer.equals(m.optJSONObject("payload").optString("peer"))).getJSONObject("payload");
        // A new Remote answers the app's offer. Only the first candidate from each side is
        // exchanged, and the waits below show that this is enough to connect.
        Remote remote = new Remote();
        SessionDescription answer = remote.describe(false,
                new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")));
        assertTrue(remote.pc.addIceCandidate(new IceCandidate(candidate.getString("sdpMid"),
                candidate.getInt("sdpMLineIndex"), candidate.getString("candidate"))));
        // The answer goes back to the page. The Remote's first candidate exists only because
        // describe has already set its local description.
        result(page.request("call.remoteDescription", description(answer, peer)));
        PageHarness.waitFor(() -> !remote.candidates.isEmpty());
        IceCandidate theirs = remote.candidates.get(0);
        result(page.request("call.candidate", json("peer", peer, "sdpMid", theirs.sdpMid,
                "sdpMLineIndex", theirs.sdpMLineIndex, "candidate", theirs.sdp)));
        // Returns only once three things hold: the page reports this peer connected, its data
        // channel is open, and the Remote holds the channel, so callers can send at once.
        page.await(m -> "primary-connection".equals(m.optString("name"))
                && peer.equals(m.optJSONObject("payload").optString("peer"))
                && "connected".equals(m.optJSONObject("payload").optString("state")));
        page.await(m -> "primary-data".equals(m.optString("name"))
                && peer.equals(m.optJSONObject("payload").optString("peer"))
                && "open".equals(m.optJSONObject("payload").optString("state")));
        PageHarness.waitFor(() -> remote.channel != null);
        return remote;
    }

    /** The remote offers (with its own aegis-data channel) and the app answers: the callee side. */
    static Remote answer(PageHarness page, String peer, boolean prospective) throws Exception {
        // Callee order, with no ICE servers passed. The Remote creates the aegis-data channel plus
        // audio and video transceivers, so its offer carries data and media sections.
        assertEquals(true, result(page.request("call.createPeer", json("peer", peer, "prospective", prospective))));
        Remote remote = new Remote();
        // The Remote's own channel goes through onDataChannel, which registers the observer and
        // keeps the channel for send.
        remote.onDataChannel(remote.pc.createDataChannel("aegis-data", new DataChannel.Init()));
        remote.pc.addTransceiver(org.webrtc.MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
        remote.pc.addTransceiver(org.webrtc.MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        SessionDescription offer = remote.describe(true, null);
        result(page.request("call.remoteDescription", description(offer, peer)));
        // The app's answer is applied as the app's local description in a separate request and
        // then handed to the Remote.
        JSONObject answer = (JSONObject) result(page.request("call.answer", json("peer", peer)));
        result(page.request("call.localDescription", json("peer", peer, "type", "answer", "sdp", answer.getString("sdp"))));
        remote.accept(new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
        // Only the Remote's first candidate is forwarded and no page candidate goes to the Remote;
        // this helper waits only for the data channel to open, not for a connected event.
        PageHarness.waitFor(() -> !remote.candidates.isEmpty());
        IceCandidate theirs = remote.candidates.get(0);
        result(page.request("call.candidate", json("peer", peer, "sdpMid", theirs.sdpMid,
                "sdpMLineIndex", theirs.sdpMLineIndex, "candidate", theirs.sdp)));
        page.await(m -> "primary-data".equals(m.optString("name"))
                && peer.equals(m.optJSONObject("payload").optString("peer"))
                && "open".equals(m.optJSONObject("payload").optString("state")));
        return remote;
    }

    /**
     * Request ids for data frames, starting at 1000 and incremented once per sendData call; shared
     * by all tests in the class.
     */
    static int frameId = 1000;

    /** The page sends data to a peer as a binary frame and returns the reply. */
    static JSONObject sendData(PageHarness page, String peer, String text, boolean binary) {
        // The id both tags the frame and picks out its reply through page.reply.
        int request = frameId++;
        // The frame carries the page's current generation, the request id, the binary flag, the
        // peer and the UTF-8 payload.
        page.postFrame(new NativeDataFrame(page.generation, request, binary, peer,
                text.getBytes(StandardCharsets.UTF_8)).encode());
        return page.reply(request);
    }

    @Test
    public void callWithOneRemotePeer() throws Exception {
        PageHarness page = PageHarness.open();
        page.bind(1);
        String peer = UUID.randomUUID().toString();
        Remote remote = connect(page, peer, false);
        // The page's first call.* acquired the session through the bound service under its owner key.
        try {
            page.service.acquirePrimary("other:1", new Quiet(), null);
            fail("the page's session is not held by the service");
        } catch (IllegalStateException expected) {
            assertEquals("native-session-already-owned", expected.getMessage());
        }

        // Page → peer: before admission a call-health message may go out; the reply answers the frame.
        assertEquals(true, result(sendData(page, peer, "{\"type\":\"call-health\"}", false)));
        // Delivery is checked at the Remote, separately from the reply that only acknowledges the
        // frame.
        PageHarness.waitFor(() -> remote.messages.contains("{\"type\":\"call-health\"}"));

        // Peer → page: a frame whose request is the sequence the page acknowledges.
        remote.send("{\"type\":\"media-state\"}");
        // The Remote's message reaches the page as a frame; its generation is 1 because bind(1)
        // set it.
        PageHarness.waitFor(() -> !page.frames.isEmpty());
        NativeDataFrame frame = NativeDataFrame.decode(page.frames.get(0));
        assertEquals(peer, frame.peer);
        assertEquals(1, frame.generation);
        assertEquals("{\"type\":\"media-state\"}", new String(frame.payload, StandardCharsets.UTF_8));
        assertEquals(true, result(page.request("call.dataAck", json("sequence", frame.request))));

        assertEquals(true, result(page.request("call.close", new JSONObject())));
        // Once the call is closed, later call.* requests are refused with native-error.
        assertEquals("native-error", page.request("call.offer", json("peer", peer)).getString("error"));
        // Closed through the service: another owner may now take a session.
        NativeCallSession other = page.service.acquirePrimary("other:1", new Quiet(), null);
        // Released and joined, so this other owner does not keep the session.
        page.service.releasePrimary(other).join();
    }

    @Test
    public void prospectivePeerPromoted() throws Exception {
        PageHarness page = PageHarness.open();
        page.bind(1);
        String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString();
        // The first peer joins caller-side and non-prospective; the microphone is attached to it,
        // and it is admitted with epoch 0.
        connect(page, first, false);
        JSONObject mic = (JSONObject) result(page.request("call.microphone", new JSONObject()));
        String micId = mic.getString("id");
        assertEquals("audio", mic.getString("kind"));
        assertEquals(true, result(page.request("call.replace", json("peer", first, "kind", "audio", "id", micId))));
        assertEquals(true, result(page.request("call.admission",
                json("peer", first, "open", true, "epoch", 0, "identity", "member-1"))));

        // The second peer offers; the app answers it as a prospective peer, admits it and promotes it.
        Remote remote = answer(page, second, true);
        // The microphone is attached to the prospective peer before admission, and promotion is
        // refused while admitted is false.
        assertEquals(true, result(page.request("call.replace", json("peer", second, "kind", "audio", "id", micId))));
        JSONObject state = (JSONObject) result(page.request("call.promotionState", json("peer", second)));
        assertTrue(state.getBoolean("prospective"));
        assertFalse(state.getBoolean("admitted"));
        assertEquals("native-peer-not-admitted",
                page.request("call.promotePeer", json("peer", second)).getString("error"));
        assertEquals(true, result(page.request("call.admission",
                json("peer", second, "open", true, "epoch", 0, "identity", "member-2"))));
        // After admission, promotion succeeds and the state flips: canonical and admitted become
        // true, prospective false, and the audio path reports open with its source attached.
        assertEquals(true, result(page.request("call.promotePeer", json("peer", second))));
        state = (JSONObject) result(page.request("call.promotionState", json("peer", second)));
        assertTrue(state.getBoolean("canonical") && state.getBoolean("admitted") && !state.getBoolean("prospective"));
        JSONObject admission = (JSONObject) result(page.request("call.admissionState", json("peer", second)));
        assertTrue(admission.getBoolean("audioOpen") && admission.getBoolean("audioSourceAttached"));
        // Closing the first peer leaves the promoted one as the only peer.
        assertEquals(true, result(page.request("call.closePeer", json("peer", first))));

        // Admitted, the promoted peer takes any data; its replies reach the page under its id.
        assertEquals(true, result(sendData(page, second, "raw", true)));
        PageHarness.waitFor(() -> remote.messages.contains("raw"));
        remote.send("back");
        PageHarness.waitFor(() -> !page.frames.isEmpty());
        assertEquals(second, NativeDataFrame.decode(page.frames.get(0)).peer);

        // Stats, sender parameters with codecs, enabling, track lookup and the snapshot are all
        // read through the promoted peer; disabling returns the track's new enabled state.
        JSONArray stats = (JSONArray) result(page.request("call.stats", json("peer", second)));
        assertTrue(stats.length() > 0);
        JSONObject parameters = (JSONObject) result(page.request("call.getParameters", json("peer", second, "kind", "audio")));
        assertTrue(parameters.getJSONArray("codecs").length() > 0);
        JSONObject disabled = (JSONObject) result(page.request("call.enabled", json("id", micId, "peer", second, "enabled", false)));
        assertFalse(disabled.getBoolean("enabled"));
        assertEquals(micId, ((JSONObject) result(page.request("call.track", json("id", micId)))).getString("id"));
        JSONObject snapshot = (JSONObject) result(page.request("call.snapshot", new JSONObject()));
        // Total tracks minus remote tracks must leave exactly one local track, the microphone; for
        // example, 3 tracks with 2 remote gives 1.
        assertEquals(1, snapshot.getJSONArray("tracks").length() - countRemote(snapshot.getJSONArray("tracks")));
        assertEquals(true, result(page.request("call.release", json("id", micId))));

        // A new generation retires the call through the service.
        page.bind(2);
        // Waits for the retirement future to complete before another owner tries to acquire.
        PageHarness.waitFor(() -> page.service.primaryRetirement().isDone());
        NativeCallSession other = page.service.acquirePrimary("other:1", new Quiet(), null);
        page.service.releasePrimary(other).join();
    }

    /**
     * Counts entries whose remote flag is true; getBoolean throws if a track lacks the flag.
     */
    static int countRemote(JSONArray tracks) throws Exception {
        int remote = 0;
        for (int i = 0; i < tracks.length(); i++) if (tracks.getJSONObject(i).getBoolean("remote")) remote++;
        return remote;
    }
}
