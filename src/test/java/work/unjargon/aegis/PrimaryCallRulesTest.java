/*
 * Checks the rules under the primary call one at a time: session ownership in
 * CallForegroundService and NativeSessionOwner, and admission epochs and signalling size limits
 * through page requests. It also covers NativeDataFrame's byte layout and refusals, the page-data
 * budget against a connected remote, and NativeCallEventDispatcher's queue bounds. Direct calls
 * are checked by exception message through refused, and page requests by reply error through
 * failsWith. The page-driven tests go through PageHarness, and closeAll after each releases what
 * they launched.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static work.unjargon.aegis.PrimaryCallTest.json;
import static work.unjargon.aegis.PrimaryCallTest.result;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;

/** The rules the primary call rests on: owners, admission tickets, limits, data frames and budgets. */
@RunWith(RobolectricTestRunner.class)
public class PrimaryCallRulesTest {
    @After
    public void close() {
        PageHarness.closeAll();
    }

    /**
     * Fails if the action returns normally; any RuntimeException must carry exactly the expected
     * message, while the AssertionError from fail is not caught and reaches the runner.
     */
    static void refused(String expected, Runnable action) {
        try {
            action.run();
            fail("not refused: " + expected);
        } catch (RuntimeException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    static void failsWith(String error, JSONObject reply) {
        assertTrue(reply.toString(), !reply.optBoolean("ok") && reply.optString("error").equals(error));
    }

    @Test
    public void sessionOwnersReuseRefuseAndRetire() {
        // Built on its own, not bound to any activity.
        CallForegroundService service = Robolectric.buildService(CallForegroundService.class).create().get();
        PrimaryCallTest.Quiet listener = new PrimaryCallTest.Quiet();
        // The same owner gets the same session back, a different owner is refused while that
        // session is held, and an empty owner is refused outright.
        NativeCallSession first = service.acquirePrimary("s:1", listener, null);
        assertSame(first, service.acquirePrimary("s:1", listener, null));
        refused("native-session-already-owned", () -> service.acquirePrimary("s:2", listener, null));
        refused("native-session-owner", () -> service.acquirePrimary("", listener, null));
        // join waits until the release finishes closing the session; only then can another owner
        // acquire a new one.
        service.releasePrimary(first).join();
        assertTrue(first.retired());
        NativeCallSession second = service.acquirePrimary("s:2", listener, null);
        assertNotSame(first, second);
        // Destroying the service retires the current session, and from then on acquire is refused.
        service.onDestroy();
        assertTrue(second.retired());
        refused("native-service-retired", () -> service.acquirePrimary("s:2", listener, null));

        // Retirement: no new session while the last one closes; a failed close keeps failing acquire.
        CompletableFuture<Void> closing = new CompletableFuture<>();
        // The close function returns the pending future, so release hands back that very future
        // and acquire is refused while it is incomplete.
        NativeSessionOwner<Object> owner = new NativeSessionOwner<>(session -> closing);
        Supplier<Object> make = Object::new;
        Object held = owner.acquire("a", make);
        assertSame(closing, owner.release(held));
        refused("native-session-retiring", () -> owner.acquire("b", make));
        closing.completeExceptionally(new IllegalStateException("close-failed"));
        // Once closing fails, each acquire fails with a message that names the exception class and
        // its message.
        refused("java.lang.IllegalStateException: close-failed", () -> owner.acquire("b", make));
    }

    @Test
    public void admissionTicketsAndSignalingLimits() throws Exception {
        PageHarness page = PageHarness.open();
        page.bind(1);
        String peer = UUID.randomUUID().toString();
        // The peer must exist before admission can be asked for it.
        result(page.request("call.createPeer", json("peer", peer)));
        // Opening needs the current epoch and an identity (checked as the ticket is taken), then a
        // connected peer with an open channel.
        failsWith("native-call-admission-transport", page.request("call.admission",
                json("peer", peer, "open", true, "epoch", 0, "identity", "member-1")));
        assertEquals("native-error", page.request("call.admission",
                json("peer", peer, "open", true, "epoch", 1, "identity", "member-1")).getString("error"));
        assertEquals("native-error", page.request("call.admission",
                json("peer", peer, "open", true, "epoch", 0, "identity", "")).getString("error"));
        // Closing may move the epoch forward, never back; the old epoch is then stale.
        assertEquals(true, result(page.request("call.admission", json("peer", peer, "open", false, "epoch", 2))));
        assertEquals("native-error", page.request("call.admission",
                json("peer", peer, "open", false, "epoch", 1)).getString("error"));
        assertEquals("native-error", page.request("call.admission",
                json("peer", peer, "open", true, "epoch", 0, "identity", "member-1")).getString("error"));
        assertEquals(2, ((JSONObject) result(page.request("call.admissionState", json("peer", peer)))).getInt("epoch"));

        // SDP and candidate limits; candidates queue until a remote description, 128 at most.
        failsWith("native-call-description", page.request("call.remoteDescription",
                json("peer", peer, "type", "offer", "sdp", "v=0\r\n" + "x".repeat(131068))));
        String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host";
        // Three oversized or out-of-range fields are refused in turn: candidate text with 8192
        // extra characters, a 129-character sdpMid and line index 33.
        failsWith("native-call-candidate", page.request("call.candidate",
                json("peer", peer, "sdpMid", "0", "sdpMLineIndex", 0, "candidate", candidate + " " + "x".repeat(8192))));
        failsWith("native-call-candidate", page.request("call.candidate",
                json("peer", peer, "sdpMid", "m".repeat(129), "sdpMLineIndex", 0, "candidate", candidate)));
        failsWith("native-call-candidate", page.request("call.candidate",
                json("peer", peer, "sdpMid", "0", "sdpMLineIndex", 33, "candidate", candidate)));
        // With no remote description set, 128 candidates are accepted and queued; the 129th hits
        // the limit.
        for (int i = 0; i < 128; i++) {
            assertEquals(true, result(page.request("call.candidate",
                    json("peer", peer, "sdpMid", "0", "sdpMLineIndex", 0, "candidate", candidate))));
        }
        failsWith("native-call-candidate-limit", page.request("call.candidate",
                json("peer", peer, "sdpMid", "0", "sdpMLineIndex", 0, "candidate", candidate)));
    }

    @Test
    public void dataFrameFormat() {
        String peer = "123e4567-e89b-12d3-a456-426614174000";
        // A 2-byte payload gives 54 bytes, so the header is 52 bytes: 16 fixed bytes plus the
        // 36-character peer id.
        byte[] bytes = new NativeDataFrame(3, 7, false, peer, "hi".getBytes(StandardCharsets.US_ASCII)).encode();
        assertEquals(54, bytes.length);
        // After the 4 magic bytes come generation 3 and request 7 as big-endian 32-bit integers,
        // then 4 flag bytes that are zero when the boolean is false.
        assertArrayEquals(new byte[] {0x41, 0x45, 0x47, 0x31, 0, 0, 0, 3, 0, 0, 0, 7, 0, 0, 0, 0}, Arrays.copyOf(bytes, 16));
        NativeDataFrame back = NativeDataFrame.decode(bytes);
        assertEquals(3, back.generation);
        assertEquals(7, back.request);
        assertEquals(peer, back.peer);
        assertEquals("hi", new String(back.payload, StandardCharsets.US_ASCII));
        // A 65536-byte payload still round-trips through encode and decode.
        assertEquals(65536, NativeDataFrame.decode(new NativeDataFrame(0, 1, true, peer, new byte[65536]).encode()).payload.length);

        // 51 bytes is shorter than the 52-byte header, and 52 + 65537 is one byte over the largest
        // payload; the constructor refuses a 65537-byte payload too.
        refused("native-data-frame-size", () -> NativeDataFrame.decode(Arrays.copyOf(bytes, 51)));
        refused("native-data-frame-size", () -> NativeDataFrame.decode(new byte[52 + 65537]));
        refused("native-data-frame", () -> new NativeDataFrame(0, 1, true, peer, new byte[65537]));
        byte[][] broken = new byte[4][];
        for (int i = 0; i < broken.length; i++) broken[i] = bytes.clone();
        // Each copy breaks one field: a magic byte, flag byte 15 set to 2, the low byte of request
        // 7 zeroed to give request 0, and a peer character at offset 18 made upper case.
        broken[0][0] = 0;            // magic
        broken[1][15] = 2;           // flags
        broken[2][11] = 0;           // request 0
        broken[3][16 + 2] = 'E';     // upper-case peer id
        refused("native-data-frame-version", () -> NativeDataFrame.decode(broken[0]));
        refused("native-data-frame-flags", () -> NativeDataFrame.decode(broken[1]));
        refused("native-data-frame", () -> NativeDataFrame.decode(broken[2]));
        refused("native-data-frame", () -> NativeDataFrame.decode(broken[3]));
    }

    @Test
    public void pageDataBudgetFreedByAcks() throws Exception {
        PageHarness page = PageHarness.open();
        page.bind(1);
        String peer = UUID.randomUUID().toString();
        PrimaryCallTest.Remote remote = PrimaryCallTest.connect(page, peer, false);
        // 1 MiB may wait for the page's acknowledgements; one acknowledgement makes room for one more.
        for (int i = 1; i <= 18; i++) {
            if (i == 17) {
                result(page.request("call.dataAck", json("sequence", NativeDataFrame.decode(page.frames.get(0)).request)));
            }
            remote.channel.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(new byte[65536]), true));
            if (i == 18) break;
            int count = i;
            PageHarness.waitFor(() -> page.frames.size() == count);
        }
        // The overflow is reported as a primary-error event naming the peer.
        JSONObject overflow = page.event("primary-error").getJSONObject("payload");
        assertEquals("native-page-data-overflow", overflow.getString("error"));
        assertEquals(peer, overflow.getString("peer"));
        // Over budget, the peer's channel is closed instead of queueing more.
        page.await(m -> "primary-data".equals(m.optString("name"))
                && "closed".equals(m.optJSONObject("payload").optString("state")));
        // The overflowing message never became a frame, so the count stays at 17.
        assertEquals(17, page.frames.size());
    }

    @Test
    public void dispatcherBoundsQueuedData() {
        List<String> overflowed = new CopyOnWriteArrayList<>();
        List<String> delivered = new CopyOnWriteArrayList<>();
        // Queued data is counted against the peer the supplier names, here "p"; the callback
        // records each peer whose queue overflowed.
        NativeCallEventDispatcher dispatcher = new NativeCallEventDispatcher(() -> "p", overflowed::add);
        dispatcher.attach(new PrimaryCallTest.Quiet() {
            @Override public void message(byte[] message, boolean binary) { delivered.add("message"); }
            @Override public void error(String message) { delivered.add(message); }
        });
        // 256 messages may wait for the main thread; past that one overflow is reported per episode.
        for (int i = 0; i < 258; i++) dispatcher.message(new byte[] {1}, true);
        PageHarness.idle();
        assertEquals(257, delivered.size());
        assertEquals("native-page-data-overflow", delivered.get(256));
        assertEquals(List.of("p"), overflowed);
        // 1 MiB per peer, counted apart for each peer.
        dispatcher.withPeer("q", () -> {
            dispatcher.message(new byte[1048576], true);
            dispatcher.message(new byte[1], true);
        });
        dispatcher.message(new byte[1], true);
        PageHarness.idle();
        assertEquals(List.of("p", "q"), overflowed);
        assertEquals(260, delivered.size());
        // A detached listener hears nothing that was queued for it.
        dispatcher.message(new byte[1], true);
        dispatcher.detach();
        PageHarness.idle();
        assertEquals(260, delivered.size());
        // A peer's media event reaches the listener's peer-media handler, not the general one.
        dispatcher.attach(new PrimaryCallTest.Quiet() {
            @Override public void media(String event, JSONObject value) { delivered.add("media"); }
            @Override public void peerMedia(String event, JSONObject value) { delivered.add("peer-media"); }
        });
        // On a new listener, peerMedia lands in its peer-media handler, as the 261st delivery.
        dispatcher.peerMedia("track", new JSONObject());
        PageHarness.idle();
        assertEquals("peer-media", delivered.get(260));
    }
}
