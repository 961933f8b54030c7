/*
 * Feeds push payloads into the messaging service as Bundles and checks what follows: which surface
 * service starts (call notification or overlay), what it shows, and which acks the test server
 * receives. Acks are matched by path, status and Bearer action token. Whether a repeated invite is
 * shown again depends on a retirement store in shared preferences, keyed contact/invitation. setUp
 * resets notification permission, interruption filter, overlay permission and the started-service
 * queue, so each test sees only the services its own pushes start. The server is shared across
 * tests, so acks are found through paths built from fresh random ids.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import work.unjargon.aegis.server.AppServer;

/** The push jobs: pushes in through the messaging service, surfaces shown, acks at the server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /** Touched first: it points the app at the server before NativePushRegistry loads. */
    private static final AppServer SERVER = PageHarness.SERVER;
    private Application app;
    private NotificationManager notifications;
    private PageHarness page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        ShadowSettings.setCanDrawOverlays(false);
        // Clearing the queue means started() takes the next service from this test's pushes only.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        PageHarness.closeAll();
    }

    @Test
    public void inviteShowsCallNotificationAndAcksPresented() throws Exception {
        String contact = id(), invitation = id(), action = id();
        // The invite starts the notification service. Its foreground notification must be of call
        // category and name the pushed title as the caller person.
        IncomingCallNotificationService service = showCall(contact, invitation, action, "Ana");
        Notification call = shadowOf(service).getLastForegroundNotification();
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("Ana", ((android.app.Person) call.extras.getParcelable(Notification.EXTRA_CALL_PERSON)).getName());
        AppServer.Received presented = ack(invitationAck(contact, invitation), "presented");
        assertEquals("Bearer " + action, presented.authorization());
        // The same invitation again, while its call shows: reported again, not shown again.
        push("type", "call_invite", "contact", contact, "invite", invitation, "action", "again" + action);
        // No service start is queued for the repeat. Its presented ack is told apart from the
        // first by the repeat's own action token.
        assertNull(shadowOf(app).getNextStartedService());
        ack(invitationAck(contact, invitation), "presented", "again" + action);
    }

    @Test
    public void declineActionCancelsTheCallAndAcksDeclined() throws Exception {
        String contact = id(), invitation = id(), action = id();
        IncomingCallNotificationService service = showCall(contact, invitation, action, null);
        // The decline PendingIntent's saved intent is broadcast directly. After PageHarness.idle,
        // the checks follow: the service stopped itself, the invitation is recorded as cancelled,
        // and a declined ack went out with the action token.
        PendingIntent decline = shadowOf(service).getLastForegroundNotification()
                .extras.getParcelable(Notification.EXTRA_DECLINE_INTENT);
        app.sendBroadcast(shadowOf(decline).getSavedIntent());
        PageHarness.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(AegisFirebaseMessagingService.invitationCancelled(app, contact, invitation));
        assertEquals("Bearer " + action, ack(invitationAck(contact, invitation), "declined").authorization());
        // An ack that is sent in time is not also reported as rejected (one worker: in order).
        NativeInviteAckDispatcher acks = new NativeInviteAckDispatcher(1, 1, 9_000L);
        // rejected counts calls to the first dispatch's rejection callback. The second task only
        // releases the latch, so awaiting it means the first has already run when rejected is
        // read.
        AtomicInteger rejected = new AtomicInteger();
        CountDownLatch next = new CountDownLatch(1);
        acks.dispatch(() -> { }, rejected::incrementAndGet);
        acks.dispatch(next::countDown, () -> { });
        assertTrue(next.await(PageHarness.BOUND_MS, TimeUnit.MILLISECONDS));
        acks.shutdown();
        assertEquals(0, rejected.get());
    }

    @Test
    public void answerThroughIncomingCallEntryOpensTheIncomingWindowAndHandsOff() throws Exception {
        String contact = id(), invitation = id();
        IncomingCallNotificationService service = showCall(contact, invitation, id(), null);
        PendingIntent answer = shadowOf(service).getLastForegroundNotification()
                .extras.getParcelable(Notification.EXTRA_ANSWER_INTENT);
        // The answer PendingIntent must launch the incoming entry component; launching that intent
        // yields the page under test.
        Intent launch = shadowOf(answer).getSavedIntent();
        assertEquals(AegisFirebaseMessagingService.INCOMING_ENTRY, launch.getComponent().getClassName());
        page = PageHarness.launch(launch);
        // The incoming window: over the lock screen, page covered for the answer, call surface gone.
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        assertTrue(shadowOf(page.activity).getTurnScreenOn());
        assertEquals(0f, page.webView.getAlpha(), 0f);
        // Answering also stops the notification service and records the invitation as cancelled.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(AegisFirebaseMessagingService.invitationCancelled(app, contact, invitation));
        // The hand-off: once the page has loaded, it is asked to answer this invitation.
        android.webkit.WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Page load is driven by hand through the WebView's client; the answer script is looked up
        // only after onPageFinished and idle.
        client.onPageStarted(page.webView, page.url(), null);
        client.onPageFinished(page.webView, page.url());
        PageHarness.idle();
        // Contact and invitation are passed as quoted JSON strings. The script's callback is fed
        // true, and the page must also have been asked to publish its state; evaluated fails if
        // either script is missing.
        String call = "__aegisAndroidAnswerIncomingCall(" + JSONObject.quote(contact) + ","
                + JSONObject.quote(invitation) + ")";
        evaluated(page, call).onReceiveValue("true");
        evaluated(page, "__aegisAndroidPublishState()");
    }

    @Test
    public void inviteFallsBackToOverlayAndCancelRetiresIt() throws Exception {
        shadowOf(notifications).setNotificationsEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        String contact = id(), invitation = id(), action = id();
        push("type", "call_invite", "contact", contact, "invite", invitation, "action", action, "title", "Bo");
        // With notifications off and overlays allowed, the invite starts the overlay service
        // instead. Building it from that started intent and running its start command adds exactly
        // one window view.
        IncomingCallOverlayService overlay = Robolectric.buildService(IncomingCallOverlayService.class,
                started(IncomingCallOverlayService.class)).create().startCommand(0, 1).get();
        WindowManager windows = overlay.getSystemService(WindowManager.class);
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
        ack(invitationAck(contact, invitation), "presented");
        // A cancel push removes the overlay view, and the service stops itself.
        push("type", "call_cancel", "contact", contact, "invite", invitation);
        PageHarness.idle();
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        // A cancelled invitation is not shown again within 120 s; an older cancel no longer counts.
        push("type", "call_invite", "contact", contact, "invite", invitation, "action", action);
        // The re-invite for the cancelled id starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        String later = id();
        // A retirement entry stamped 121 s ago, just past the 120 s window, is written under the
        // contact/invite key of a new invite id. That invite is still shown, so the overlay
        // service starts again.
        app.getSharedPreferences("aegis-invitation-retirement", Context.MODE_PRIVATE).edit()
                .putLong(contact + "/" + later, System.currentTimeMillis() - 121_000L).commit();
        push("type", "call_invite", "contact", contact, "invite", later, "action", action);
        started(IncomingCallOverlayService.class);
        // Exactly one ack at the first invitation's path proves the blocked re-invite sent none.
        assertEquals(1, SERVER.received().stream()
                .filter(r -> r.path().equals(invitationAck(contact, invitation))).count());
    }

    @Test
    public void inviteAcksUnavailableOrDndAndDropsBadIdentifiers() throws Exception {
        shadowOf(notifications).setNotificationsEnabled(false);
        // Invalid inputs: a contact far shorter than the 32 hex characters of id(), and an
        // invitation with a /x suffix.
        String contact = id(), action = id(), bad = "short", badInvite = id() + "/x";
        // Dropped before anything is shown or sent: bad contact, bad invitation, unknown type.
        push("type", "call_invite", "contact", bad, "invite", id(), "action", action);
        push("type", "call_invite", "contact", contact, "invite", badInvite, "action", action);
        push("type", "call_cancel", "contact", contact, "invite", badInvite);
        String unknown = id();
        // call_ring is a type the service does not act on.
        push("type", "call_ring", "contact", contact, "invite", unknown, "action", action);
        String invitation = id();
        // Notifications are disabled and setUp denies overlays, so a valid invite has no surface
        // and is acked unavailable with reason unavailable. With notifications on but only
        // priority interruptions, the reason becomes dnd.
        push("type", "call_invite", "contact", contact, "invite", invitation, "action", action);
        JSONObject unavailable = new JSONObject(ack(invitationAck(contact, invitation), "unavailable").body());
        assertEquals("unavailable", unavailable.getString("reason"));
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        shadowOf(notifications).setNotificationsEnabled(true);
        String quiet = id();
        push("type", "call_invite", "contact", contact, "invite", quiet, "action", action);
        assertEquals("dnd", new JSONObject(ack(invitationAck(contact, quiet), "unavailable").body())
                .getString("reason"));
        assertNull(shadowOf(app).getNextStartedService());
        for (AppServer.Received r : SERVER.received()) {
            // No server path holds the bad contact followed by a slash, or the unknown invite id.
            assertFalse(r.path(), r.path().contains(bad + "/") || r.path().contains(unknown));
        }
        // The bad invitation left no retirement key, so the bad cancel was not recorded either.
        assertFalse(app.getSharedPreferences("aegis-invitation-retirement", Context.MODE_PRIVATE)
                .getAll().keySet().stream().anyMatch(k -> k.contains(badInvite)));
    }

    @Test
    public void probeAcksOnlyWhenNotInForeground() throws Exception {
        String contact = id(), action = id(), seen = id();
        page = PageHarness.open();
        // Window focus puts the page in the foreground. The started-service queue is cleared after
        // opening, so only the pushes below are checked.
        page.controller.windowFocusChanged(true);
        shadowOf(app).clearStartedServices();
        // In the foreground the page has the call: no probe ack, no invitation surface.
        push("type", "call_probe", "contact", contact, "probe", seen, "action", action);
        push("type", "call_invite", "contact", contact, "invite", id(), "action", action);
        assertNull(shadowOf(app).getNextStartedService());
        // Pausing and stopping the activity leaves the foreground. A probe then gets a ready ack
        // carrying the action token; with interruption filter none it gets an unavailable ack
        // instead.
        page.controller.pause().stop();
        String ready = id();
        push("type", "call_probe", "contact", contact, "probe", ready, "action", action);
        AppServer.Received ack = ack("/api/contact/" + contact + "/probe/" + ready + "/ack", "ready");
        assertEquals("Bearer " + action, ack.authorization());
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        String quiet = id();
        push("type", "call_probe", "contact", contact, "probe", quiet, "action", action);
        ack("/api/contact/" + contact + "/probe/" + quiet + "/ack", "unavailable");
        // The foreground probe's id appears in no request at all.
        assertTrue(SERVER.received().stream().noneMatch(r -> r.path().contains(seen)));
    }

    @Test
    public void newTokenReachesThePageWhichRegistersAgain() throws Exception {
        page = PageHarness.open();
        page.bind(1);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The stored registration holds an earlier token; the push SDK reports the current one.
        app.getSharedPreferences("aegis_native_push", Context.MODE_PRIVATE).edit()
                .putString("fcm_token", "earlier-token").commit();
        // Earlier events are cleared, so the push-registration-changed event found next comes from
        // onNewToken.
        page.received.clear();
        Robolectric.buildService(AegisFirebaseMessagingService.class).create().get().onNewToken(token);
        JSONObject changed = page.event("push-registration-changed").getJSONObject("payload");
        assertEquals(token, changed.getString("token"));
        // The capability is two ids joined, 64 hex characters.
        String contact = id(), capability = id() + id();
        assertEquals(true, page.request("registerContactPush", new JSONObject()
                .put("contact", contact).put("capability", capability).put("name", "Ana")).get("result"));
        // Registering a contact afterwards must send the new token plus the same registration id
        // the event reported; it is read once the server holds it under the contact.
        PageHarness.waitFor(() -> SERVER.registrations().containsKey(contact));
        JSONObject registration = new JSONObject(SERVER.registrations().get(contact));
        assertEquals(token, registration.getString("token"));
        assertEquals(changed.getString("id"), registration.getString("id"));
    }

    private static String id() {
        // A random UUID with its four dashes removed: the 36-character form becomes 32 lowercase
        // hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String invitationAck(String contact, String invitation) {
        // The path at which the server records acks for one invitation.
        return "/api/contact/" + contact + "/invitation/" + invitation + "/ack";
    }

    private static void push(String... pairs) {
        // Alternating key, value strings go into the Bundle, and a null value is stored as null.
        // Each call creates a fresh messaging service and hands it one message.
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        Robolectric.buildService(AegisFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private IncomingCallNotificationService showCall(String contact, String invitation, String action, String title) {
        // Pushes an invite, then builds the notification service from the intent that push started
        // and runs its start command. It fails through started() if a different service, or none,
        // was started.
        push("type", "call_invite", "contact", contact, "invite", invitation, "action", action, "title", title);
        return Robolectric.buildService(IncomingCallNotificationService.class,
                started(IncomingCallNotificationService.class)).create().startCommand(0, 1).get();
    }

    private Intent started(Class<?> service) {
        // Takes the next started intent from the queue and asserts that it targets the given
        // class. With none queued, the null class name fails the assertion against the expected
        // name.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static AppServer.Received ack(String path, String status) throws InterruptedException {
        // Matches an ack whatever its authorization.
        return ack(path, status, null);
    }

    /** Waits (bounded) for an ack at this path with this status (and token, when given). */
    private static AppServer.Received ack(String path, String status, String token) throws InterruptedException {
        // Each pass scans every request seen so far, so an ack that arrived before the call also
        // matches. The status test is a plain substring on compact JSON, and a given token must
        // match the Bearer header exactly.
        long end = System.currentTimeMillis() + PageHarness.BOUND_MS;
        while (true) {
            for (AppServer.Received r : SERVER.received()) {
                if (r.path().equals(path) && r.body().contains("\"status\":\"" + status + "\"")
                        && (token == null || ("Bearer " + token).equals(r.authorization()))) return r;
            }
            // Past the PageHarness.BOUND_MS deadline it fails; otherwise it calls SERVER.await for
            // one more request than the current count before scanning again.
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + status + " ack at " + path);
            SERVER.await(SERVER.received().size() + 1, 50);
        }
    }

    @SuppressWarnings("unchecked")
    private static android.webkit.ValueCallback<String> evaluated(PageHarness page, String part) {
        // Scripts are searched in the order the WebView shadow recorded them, and the callback of
        // the first whose text contains part is returned. Each entry holds the script at index 0
        // and its callback at index 1.
        PageHarness.WebViewShadow shadow = Shadow.extract(page.webView);
        for (Object[] script : shadow.evaluated) {
            if (((String) script[0]).contains(part)) return (android.webkit.ValueCallback<String>) script[1];
        }
        throw new AssertionError("page not asked: " + part);
    }
}
