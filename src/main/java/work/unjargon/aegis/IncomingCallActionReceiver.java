/*
 * Turns incoming-call events into acks posted to the server. The Decline broadcast cancels the
 * call's notification and acks "declined", and the static report methods ack probes, presented
 * calls and unavailable calls. Every ack goes through send, which skips a tokenless ack at once
 * and otherwise hands the POST to a shared dispatcher along with a completion callback.
 */
package work.unjargon.aegis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Handles the Decline action of an incoming call and sends the call acks to the app's server: one
 * JSON POST per ack, authorised by the push's action token, off the calling thread. An ack without
 * a token is not sent.
 */
public final class IncomingCallActionReceiver extends BroadcastReceiver {
    static final String ACTION_DECLINE = "com.aegis.wrapper.action.DECLINE_INCOMING_CALL";
    // Socket timeouts stay under the deadline, and the deadline under the broadcast time limit.
    private static final NativeInviteAckDispatcher ACKS = new NativeInviteAckDispatcher(2, 32, 9_000L);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored without calling goAsync.
        if (!ACTION_DECLINE.equals(intent.getAction())) return;
        String contact = AegisFirebaseMessagingService.incomingContact(intent);
        String invitation = AegisFirebaseMessagingService.incomingInvitation(intent);
        // The notification is cancelled before the ids are checked, so a Decline with missing ids
        // still clears it.
        AegisFirebaseMessagingService.cancelFromIntent(context, intent);
        if (contact.isEmpty() || invitation.isEmpty()) return;
        // goAsync keeps the broadcast alive until finish. send runs finish after the POST, at the
        // deadline, or at once when there is no token.
        PendingResult pending = goAsync();
        send(invitationAck(contact, invitation),
                intent.getStringExtra(AegisFirebaseMessagingService.EXTRA_ACTION_TOKEN),
                "declined", null, pending::finish);
    }

    static void reportProbe(Context context, String contact, String probe, String actionToken, String status) {
        send("/api/contact/" + contact + "/probe/" + probe + "/ack", actionToken, status, null, () -> {
        });
    }

    static void reportUnavailable(
            Context context, String contact, String invitation, String actionToken, String reason
    ) {
        send(invitationAck(contact, invitation), actionToken, "unavailable", reason, () -> {
        });
    }

    static void reportPresented(Context context, String contact, String invitation, String actionToken) {
        send(invitationAck(contact, invitation), actionToken, "presented", null, () -> {
        });
    }

    private static String invitationAck(String contact, String invitation) {
        return "/api/contact/" + contact + "/invitation/" + invitation + "/ack";
    }

    private static void send(String path, String actionToken, String status, String reason, Runnable done) {
        // Without a token done still runs, so a Decline's pending broadcast is finished here.
        if (actionToken == null || actionToken.isEmpty()) {
            done.run();
            return;
        }
        // done runs once, after the POST or at the deadline.
        AtomicBoolean finished = new AtomicBoolean();
        Runnable once = () -> {
            // compareAndSet lets only the first of the POST's end and the deadline call done.
            if (finished.compareAndSet(false, true)) done.run();
        };
        ACKS.dispatch(() -> {
            post(path, actionToken, status, reason);
            once.run();
        }, once);
    }

    private static void post(String path, String actionToken, String status, String reason) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(NativePushRegistry.ORIGIN + path).openConnection();
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + actionToken);
            connection.setRequestProperty("Content-Type", "application/json");
            // A null reason leaves the key out.
            byte[] data = new JSONObject().put("status", status).put("reason", reason).toString()
                    .getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Fixed-length mode sends the body with a Content-Length instead of in chunks.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            // A code of 400 or above gives its body on the error stream, which may be null. Either
            // body is read to the end before disconnecting.
            try (InputStream input = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream()) {
                if (input != null) while (input.read() >= 0) {
                }
            }
        } catch (Exception ignored) {
            // A failed ack is dropped, with no retry.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
