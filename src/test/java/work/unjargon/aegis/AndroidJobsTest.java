/*
 * Robolectric tests that drive MainActivity as the app starts it, through PageHarness, and check
 * what the activity does on the Android side. Each test opens a page, feeds it intents, WebView
 * client callbacks, lifecycle steps or page requests, then reads what came out. The outputs come
 * from scripts recorded on the WebView's shadow, services and activities queued on the
 * application's shadow, window flags and toasts. The helpers share that recorded state and consume
 * it: scripts removes each match, and startedCallService and getNextStartedActivity take queued
 * entries. Many steps post work to the main looper, so a test runs idleFor or PageHarness.idle
 * before it reads results.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The Android-side jobs of MainActivity, each through the activity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidJobsTest {
    /**
     * Runs PageHarness.closeAll after every test method, so each test starts from the harness's
     * closed state.
     */
    @After
    public void close() {
        PageHarness.closeAll();
    }

    /**
     * Every refused link, and every launch with no usable link, is expected to load exactly this
     * URL.
     */
    static final String HOME = "https://webapp.example/";
    /**
     * Ids of fixed length, passed as extras by incoming and expected verbatim inside the hand-off
     * scripts.
     */
    static final String C = "contact_0123456789abcdef";
    static final String I = "invitation_0123456789abc";
    /**
     * shadowOf(app) queues every service and activity the app starts, and the helpers below read
     * that queue in order.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launches a fresh page from a VIEW intent and returns the URL the harness reports as loaded.
     */
    static String opened(String link) {
        PageHarness page = PageHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return page.url();
    }

    /**
     * Breadth-first search from the decor view that returns the first WebView found, or null if
     * there is none. Tests call this rather than page.webView after a renderer loss, because that
     * loss puts a new WebView in the tree.
     */
    static WebView web(Activity activity) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof WebView) return (WebView) view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Each entry holds the script text at index 0 and its ValueCallback, or null, at index 1, as
     * the casts in scripts show.
     */
    static List<Object[]> evaluated(WebView view) {
        return ((PageHarness.WebViewShadow) Shadow.extract(view)).evaluated;
    }

    /** The scripts evaluated on the view that contain the text; their callbacks are answered with value. */
    @SuppressWarnings("unchecked")
    static int scripts(WebView view, String text, String value) {
        // Iterates over a copy because removing matches from the live list during the loop would
        // throw ConcurrentModificationException. Each match is removed, so a later count sees only
        // scripts evaluated after this call. A callback is answered only when both value and a
        // callback exist. For example, scripts(view, answer, "false") returns 1 and passes "false"
        // to the page's callback.
        int count = 0;
        for (Object[] script : new ArrayList<>(evaluated(view))) {
            if (!((String) script[0]).contains(text)) continue;
            count++;
            evaluated(view).remove(script);
            if (value != null && script[1] != null) ((ValueCallback<String>) script[1]).onReceiveValue(value);
        }
        return count;
    }

    /**
     * state(true, false) gives {"state":{"active":true,"video":false,"journey":"connected"}}; an
     * inactive state carries "ended".
     */
    static JSONObject state(boolean active, boolean video) throws Exception {
        return new JSONObject().put("state", new JSONObject().put("active", active).put("video", video)
                .put("journey", active ? "connected" : "ended"));
    }

    /**
     * Advances the paused main looper's clock and runs every task due within that span, so a 40 s
     * timeout fires at once.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launchOpensDeepLinksAndTrustedLinks() {
        // cap has 43 characters, the last three "_.-", and key has 43 ending in "-". These
        // accepted values sit beside the refused lengths in the next test.
        String cap = "c".repeat(40) + "_.-", key = "k".repeat(42) + "-";
        // The result shows where each join part goes: line and cap stay in the query with join=1
        // added, and k moves into the fragment.
        assertEquals(HOME + "?home=1", opened("aegis://home"));
        assertEquals(HOME + "?line=L_1&join=1&cap=" + cap + "#k=" + key,
                opened("aegis://join?line=L_1&cap=" + cap + "&k=" + key));
        // The migration token moves into the fragment, and the query gets contact=1.
        assertEquals(HOME + "migration?contact=1#m=ab.c-d_e", opened("aegis://migration?m=ab.c-d_e"));
        // The url parameter is decoded and loaded unchanged, query included, when it points at the
        // home origin.
        assertEquals(HOME + "call/7?x=1", opened("aegis://open?url=" + Uri.encode(HOME + "call/7?x=1")));
        assertEquals(HOME + "chat/5", opened(HOME + "chat/5"));
        // Any other host under the app scheme, and a launch with no intent, fall back to HOME.
        assertEquals(HOME, opened("aegis://elsewhere"));
        assertEquals(HOME, PageHarness.launch(null).url());

        // A link arriving while open goes to the page, unless it is the page already shown.
        PageHarness page = PageHarness.open();
        // Clears earlier scripts so the count below sees only what this newIntent produced.
        evaluated(page.webView).clear();
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("aegis://migration?m=abc")));
        // The target URL goes to the page JSON-quoted, in the same form the launch path would
        // load.
        assertEquals(1, scripts(page.webView, "__aegisAndroidOpenDeepLink(" + JSONObject.quote(HOME + "migration?contact=1#m=abc") + ")", null));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME)));
        assertEquals(0, scripts(page.webView, "__aegisAndroidOpenDeepLink", null));
    }

    @Test
    public void deepLinkParametersAndTrustAreChecked() {
        // A 40-character cap and a 43-character key, used as the valid base that each refused link
        // changes in one part.
        String cap = "c".repeat(40), key = "k".repeat(43);
        // In order: a line of 81 characters, a slash in line, a cap of 39 and of 4097, a key of
        // 44, a '+' in the key, a missing k, a '+' in m, an m of 500,001, then http, an explicit
        // port 443, a host with an extra suffix, port 8443, another host and plain http.
        String[] refused = {
            "aegis://join?line=" + "l".repeat(81) + "&cap=" + cap + "&k=" + key,
            "aegis://join?line=a/b&cap=" + cap + "&k=" + key,
            "aegis://join?line=L&cap=" + cap.substring(1) + "&k=" + key,
            "aegis://join?line=L&cap=" + "c".repeat(4097) + "&k=" + key,
            "aegis://join?line=L&cap=" + cap + "&k=" + key + "k",
            "aegis://join?line=L&cap=" + cap + "&k=" + key.substring(1) + "+",
            "aegis://join?line=L&cap=" + cap,
            "aegis://migration?m=a+b",
            "aegis://migration?m=" + "m".repeat(500_001),
            "aegis://open?url=" + Uri.encode("http://webapp.example/x"),
            "aegis://open?url=" + Uri.encode("https://webapp.example:443/x"),
            "aegis://open?url=" + Uri.encode("https://webapp.example.evil/x"),
            "https://webapp.example:8443/x",
            "https://evil.example/",
            "http://webapp.example/x",
        };
        // The link is passed as the assertion message, so a failure names the case that was not
        // refused.
        for (String link : refused) assertEquals(link, HOME, opened(link));
        // The host matches regardless of case, and the URL is loaded as given, without
        // lowercasing.
        assertEquals("https://WEBAPP.example/x", opened("https://WEBAPP.example/x"));
        // The action name also matches regardless of case. An m of exactly 500,000 is accepted, so
        // the limit falls between 500,000 and 500,001.
        assertEquals(HOME + "migration?contact=1#m=" + "m".repeat(500_000), opened("aegis://MIGRATION?m=" + "m".repeat(500_000)));
    }

    @Test
    public void restoredHistoryOnlyWhenTrusted() {
        // The first bundle is saved while the current entry is a home-origin page. The second is
        // saved after another origin was pushed on top.
        PageHarness first = PageHarness.launch(null);
        shadowOf(first.webView).pushEntryToHistory(HOME + "chat/5");
        Bundle trusted = new Bundle();
        first.controller.saveInstanceState(trusted);
        shadowOf(first.webView).pushEntryToHistory("https://evil.example/");
        Bundle untrusted = new Bundle();
        first.controller.saveInstanceState(untrusted);

        // Restoring the first bundle brings back the saved page.
        assertEquals(HOME + "chat/5", relaunch(new Intent(Intent.ACTION_MAIN), trusted).getUrl());
        WebView cleared = relaunch(new Intent(Intent.ACTION_MAIN), untrusted);
        // Restoring the second loads HOME and clears the restored history, so the foreign entry
        // cannot be reached with back.
        assertEquals(HOME, cleared.getUrl());
        assertTrue(shadowOf(cleared).wasClearHistoryCalled());
        // A deep link loads its own page, whatever was saved.
        assertEquals(HOME + "?home=1", relaunch(new Intent(Intent.ACTION_VIEW, Uri.parse("aegis://home")), trusted).getUrl());
    }

    /**
     * Builds a new MainActivity from the intent, runs setup with the saved bundle as restored
     * state, and returns its WebView.
     */
    static WebView relaunch(Intent intent, Bundle saved) {
        return web(Robolectric.buildActivity(MainActivity.class, intent).setup(saved).get());
    }

    static Intent incoming(String action, String invitation) {
        return new Intent().setClassName(RuntimeEnvironment.getApplication(), AegisFirebaseMessagingService.INCOMING_ENTRY)
                .setAction(action)
                .setData(Uri.parse("aegis-invitation://call/" + C + "/" + invitation))
                .putExtra(AegisFirebaseMessagingService.EXTRA_CONTACT, C)
                .putExtra(AegisFirebaseMessagingService.EXTRA_INVITATION, invitation);
    }

    @Test
    public void incomingCallLaunchHandsOffToPage() {
        // An answer launch shows over the lock screen, turns the screen on and keeps the WebView
        // at alpha 0 while HOME loads.
        PageHarness page = PageHarness.launch(incoming(AegisFirebaseMessagingService.ACTION_ANSWER, I));
        ShadowActivity activity = shadowOf(page.activity);
        assertTrue(activity.getShowWhenLocked() && activity.getTurnScreenOn());
        assertEquals(0f, page.webView.getAlpha(), 0f);
        assertEquals(HOME, page.url());

        // The shadow WebView loads nothing itself, so the test calls the client callbacks in the
        // order a real load would.
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        client.onPageStarted(page.webView, HOME, null);
        client.onPageCommitVisible(page.webView, HOME);
        // The expected call has both ids quoted, with no space after the comma.
        String answer = "window.__aegisAndroidAnswerIncomingCall(\"" + C + "\",\"" + I + "\")";
        // The page without the global yet answers false: the hand-off stays pending and is tried again.
        assertEquals(1, scripts(page.webView, answer, "false"));
        // Progress events retry the pending hand-off. Once it answers "true", one publish-state
        // request follows.
        chrome.onProgressChanged(page.webView, 80);
        assertEquals(1, scripts(page.webView, answer, "true"));
        assertEquals(1, scripts(page.webView, "__aegisAndroidPublishState()", null));
        chrome.onProgressChanged(page.webView, 100);
        // After a successful hand-off, later progress events send no further incoming-call
        // scripts.
        assertEquals(0, scripts(page.webView, "IncomingCall", null));

        // No call started: after 40 s the lock-screen owner is released and the cover lifted.
        idleFor(39_000);
        assertTrue(activity.getShowWhenLocked());
        idleFor(1_000);
        assertFalse(activity.getShowWhenLocked() || activity.getTurnScreenOn());
        assertEquals(1f, page.webView.getAlpha(), 0f);

        // onNewIntent: an open intent through the entry is handed to the page; the same ids aimed
        // at MainActivity itself are not accepted.
        page.controller.newIntent(incoming(AegisFirebaseMessagingService.ACTION_OPEN, I).setClass(app, MainActivity.class));
        assertFalse(activity.getShowWhenLocked());
        assertEquals(0, scripts(page.webView, "IncomingCall", null));
        // A new invitation through the entry sets the lock-screen flag again. It leaves alpha at
        // 1, since this open action does not cover the page as the answer launch did.
        String second = "invitation_second_0123456789";
        page.controller.newIntent(incoming(AegisFirebaseMessagingService.ACTION_OPEN, second));
        assertTrue(activity.getShowWhenLocked());
        assertEquals(1f, page.webView.getAlpha(), 0f);
        assertEquals(1, scripts(page.webView, "window.__aegisAndroidOpenIncomingCall(\"" + C + "\",\"" + second + "\")", "true"));
        // A launcher start drops the lock-screen owner.
        page.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(activity.getShowWhenLocked());
    }

    /** The next start of the call service (binding it is recorded as a start without an owner). */
    static Intent startedCallService(Application app) {
        // Drains the queue of started services until it finds a call-service start that carries an
        // owner extra. Binding shows up as a start without one. Entries skipped here are consumed,
        // and the loop returns null once the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CallForegroundService.class.getName().equals(started.getComponent().getClassName())
                    && started.hasExtra("owner")) return started;
        }
        return null;
    }

    @Test
    public void callServiceFollowsCallState() throws Exception {
        // Grants the microphone permission before the call state turns active.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageHarness page = PageHarness.open();
        // The generation passed to bind is the suffix of the owner key, so here the owner is
        // session()+":1".
        page.bind(1);
        assertEquals(true, page.request("updateCallState", state(true, false)).get("result"));
        Intent started = startedCallService(app);
        assertEquals(page.session() + ":1", started.getStringExtra("owner"));
        // Robolectric only records startService, so the test delivers the start to the service by
        // hand. idleFor(0) then runs the tasks it posted.
        page.service.onStartCommand(started, 0, 1);
        idleFor(0);
        assertFalse(shadowOf(page.service).isForegroundStopped());
        // An active call also sets FLAG_KEEP_SCREEN_ON on the activity window.
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The notification's hang-up action asks the page to end the call.
        Notification call = shadowOf(page.service).getLastForegroundNotification();
        // The first action's PendingIntent carries the saved intent that the notification would
        // send. Delivering it to the service leads to hangupCall() being evaluated on the page.
        page.service.onStartCommand(shadowOf(call.actions[0].actionIntent).getSavedIntent(), 0, 2);
        idleFor(0);
        assertEquals(1, scripts(page.webView, "hangupCall();", null));

        page.request("updateCallState", state(false, false));
        idleFor(0);
        // An ended call leaves the foreground and stops the service, and the keep-screen-on flag
        // is cleared.
        assertTrue(shadowOf(page.service).isForegroundStopped() && shadowOf(page.service).isStoppedBySelf());
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Not visible: no start until the activity comes back; a new generation owns a new key.
        page.controller.pause().stop();
        page.bind(2);
        page.request("updateCallState", state(true, false));
        assertNull(startedCallService(app));
        page.controller.restart().resume();
        assertEquals(page.session() + ":2", startedCallService(app).getStringExtra("owner"));
    }

    /**
     * Stops under another key, or an empty one, do nothing. A stop posted before a newer start is
     * ignored once that start has run. A matching stop calls stopSelf with the latest start id: 2
     * here and 4 at the end.
     */
    @Test
    public void callServiceOwnerRules() {
        CallForegroundService service = Robolectric.buildService(CallForegroundService.class).create().get();
        CallForegroundService.start(app, "doc:1");
        service.onStartCommand(startedCallService(app), 0, 1);
        // "doc:0" and "" differ from the current owner "doc:1", so neither stop ends the
        // foreground.
        CallForegroundService.stop(app, "doc:0");
        CallForegroundService.stop(app, "");
        idleFor(0);
        assertFalse(shadowOf(service).isForegroundStopped());
        // A stop already posted is stale once a newer start came in.
        CallForegroundService.stop(app, "doc:1");
        CallForegroundService.start(app, "doc:2");
        service.onStartCommand(startedCallService(app), 0, 2);
        idleFor(0);
        assertFalse(shadowOf(service).isForegroundStopped());
        // Stopping "doc:1" after "doc:2" took over changes nothing.
        CallForegroundService.stop(app, "doc:1");
        idleFor(0);
        assertFalse(shadowOf(service).isForegroundStopped());
        CallForegroundService.stop(app, "doc:2");
        idleFor(0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(2, shadowOf(service).getStopSelfId());
        // The key can be used again; a start whose owner stopped before it ran still enters and leaves the foreground.
        CallForegroundService.start(app, "doc:2");
        service.onStartCommand(startedCallService(app), 0, 3);
        idleFor(0);
        assertFalse(shadowOf(service).isForegroundStopped());
        CallForegroundService.stop(app, "doc:2");
        // Here "doc:3" is started and stopped before its onStartCommand runs. That delivery still
        // enters the foreground and then leaves it inside the same call, with no idle needed
        // before the assertion.
        CallForegroundService.start(app, "doc:3");
        CallForegroundService.stop(app, "doc:3");
        service.onStartCommand(startedCallService(app), 0, 4);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(4, shadowOf(service).getStopSelfId());
    }

    /**
     * Each event uses the current uptime, and the pooled MotionEvent is recycled after dispatch.
     */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * One move only, so the window's displacement equals (dx, dy). The 400 ms idle lets work
     * posted after the release run before the test reads the window position.
     */
    static void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        idleFor(400);
    }

    /**
     * With overlay permission, leaving during an active call moves the WebView's root into a
     * TYPE_APPLICATION_OVERLAY window. That window stays at alpha 0 until the page answers
     * __aegisAndroidSetFloating(true), and it shows 100 ms later.
     */
    @Test
    public void leavingDuringCallFloatsTheCallWindow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        PageHarness page = PageHarness.open();
        page.bind(1);
        page.request("updateCallState", state(true, false));
        page.controller.userLeaving();
        View root = page.webView.getRootView();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.type);
        assertEquals(0f, window.alpha, 0f);
        assertEquals(1, scripts(page.webView, "__aegisAndroidSetFloating(true)", "null"));
        idleFor(100);
        assertEquals(1f, window.alpha, 0f);
        page.controller.pause().stop();
        // Stopping the activity leaves the WebView in the floating window.
        assertEquals(root, page.webView.getRootView());

        float density = app.getResources().getDisplayMetrics().density;
        // The window is 132 dp square and starts 12 dp from the right edge. With density 1 and a
        // 320 px screen, x = 320 - 132 - 12 = 176.
        int screen = app.getResources().getDisplayMetrics().widthPixels, size = Math.round(132 * density);
        int x = window.x, y = window.y;
        assertEquals(screen - size - Math.round(12 * density), x);
        // Drag to the middle: it stays where it was left.
        drag(root, 10, 10, -3 * size / 4, 40);
        assertEquals(x - 3 * size / 4, window.x);
        assertEquals(y + 40, window.y);
        // Near the right edge: it docks there.
        drag(root, 10, 10, 3 * size / 4 - 5, 0);
        assertEquals(screen - size, window.x);
        // Pushed 30 dp past the docked edge: it folds to a strip; a tap unfolds it.
        drag(root, 10, 10, 30 * density, 0);
        assertEquals(Math.round(18 * density), window.width);
        assertEquals(screen - window.width, window.x);
        // A zero-length drag is a tap. On the strip it restores the full width and the window
        // keeps floating.
        drag(root, 5, 5, 0, 0);
        assertEquals(size, window.width);
        assertEquals(root, page.webView.getRootView());

        // A tap on the expanded window restores the full call screen.
        drag(root, 10, 10, 0, 0);
        // A tap on the full window puts the WebView back in the activity, tells the page floating
        // ended, and brings MainActivity to the front with FLAG_ACTIVITY_REORDER_TO_FRONT.
        assertEquals(page.activity.getWindow().getDecorView(), page.webView.getRootView());
        assertEquals(1, scripts(page.webView, "__aegisAndroidSetFloating(false)", null));
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void withoutOverlayPermissionTheCallOffersIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageHarness page = PageHarness.open();
        page.controller.windowFocusChanged(true);
        page.bind(1);
        page.request("updateCallState", state(true, true));
        idleFor(1_500);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageHarness.idle();
        ShadowActivity.IntentForResult settings = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        page.controller.userLeaving();
        assertEquals(page.activity.getWindow().getDecorView(), page.webView.getRootView());
    }

    /**
     * A minimal main-frame or subframe GET request carrying only what shouldOverrideUrlLoading
     * might read.
     */
    static WebResourceRequest navigation(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void navigationStaysOnTrustedPages() {
        PageHarness page = PageHarness.open();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page.webView, navigation(HOME + "chat/5", true)));
        assertFalse(client.shouldOverrideUrlLoading(page.webView, navigation("https://Webapp.Example/x", false)));
        for (String url : new String[] {"https://elsewhere.example/", "http://webapp.example/", "https://webapp.example:443/"}) {
            assertTrue(client.shouldOverrideUrlLoading(page.webView, navigation(url, true)));
            Intent outside = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(page.webView, navigation("https://ads.example/frame", false)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // An untrusted page that finishes loading gets no contract.
        client.onPageStarted(page.webView, "https://elsewhere.example/", null);
        client.onPageFinished(page.webView, "https://elsewhere.example/");
        // A page from another origin that finishes loading never gets WebContract.SCRIPT
        // evaluated.
        assertEquals(0, scripts(page.webView, WebContract.SCRIPT, null));
    }

    static RenderProcessGoneDetail gone(boolean crashed) {
        return new RenderProcessGoneDetail() {
            public boolean didCrash() { return crashed; }
            public int rendererPriorityAtExit() { return 0; }
        };
    }

    /**
     * The client must return true, which tells the platform the app handled the loss. After
     * idling, a new WebView replaces the old one, which is destroyed. The new view is returned for
     * further checks.
     */
    static WebView loseRenderer(PageHarness page, boolean crashed) {
        WebView lost = web(page.activity);
        assertTrue(shadowOf(lost).getWebViewClient().onRenderProcessGone(lost, gone(crashed)));
        PageHarness.idle();
        WebView next = web(page.activity);
        assertNotSame(lost, next);
        assertTrue(shadowOf(lost).wasDestroyCalled());
        return next;
    }

    @Test
    public void rendererLossReloadsAndRepeatedCrashesClose() {
        PageHarness page = PageHarness.open();
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, HOME + "chat/5");
        // A killed renderer comes back on the last trusted page, a crashed one on the home page.
        assertEquals(HOME + "chat/5", loseRenderer(page, false).getUrl());
        assertTrue(ShadowToast.showedToast("Call screen restarted"));
        assertEquals(HOME, loseRenderer(page, true).getUrl());
        idleFor(31_000);
        loseRenderer(page, true);
        idleFor(10_000);
        loseRenderer(page, true);
        assertFalse(page.activity.isFinishing());
        idleFor(10_000);
        loseRenderer(page, true);
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void downloadsHandOnlyTheAppToTheSystem() {
        PageHarness page = PageHarness.open();
        android.webkit.DownloadListener downloads = shadowOf(page.webView).getDownloadListener();
        String apk = HOME + "downloads/aegis-android.apk";
        downloads.onDownloadStart(apk, "UA", "", "application/vnd.android.package-archive", 1);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk, install.getDataString());
        assertTrue(install.hasCategory(Intent.CATEGORY_BROWSABLE));
        downloads.onDownloadStart(HOME + "files/report.pdf", "UA", "", "application/pdf", 1);
        downloads.onDownloadStart("blob:" + HOME + "1234", "UA", "", "image/png", 1);
        downloads.onDownloadStart("https://elsewhere.example/aegis-android.apk", "UA", "", "", 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Couldn't save this file. Try again.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Records what the chrome client grants or denies, so tests can assert on the answer instead
     * of on side effects.
     */
    static final class Asked extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Asked(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /** The system answers the permission prompt the way it answers any, through the activity result. */
    static void answer(Activity activity, int[] results) {
        // Robolectric records a permission request as an activity started for a result. Returning
        // the names and results extras on that intent feeds the activity's normal permission
        // callback.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(names, prompt.intent.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void pageCaptureRequestsAreGrantedOnlyToTheTrustedPage() {
        PageHarness page = PageHarness.open();
        page.bind(1);
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE, video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        Asked foreign = new Asked("https://elsewhere.example", audio), midi = new Asked(HOME, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(foreign);
        chrome.onPermissionRequest(midi);
        assertTrue(foreign.denied && midi.denied);

        // The user refuses one of the two; then the page moves to a new call before the answer.
        Asked refused = new Asked(HOME, audio, video), stale = new Asked(HOME, audio, video);
        chrome.onPermissionRequest(refused);
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(4001, asked.requestCode);
        assertArrayEquals(both, asked.requestedPermissions);
        // One refused permission of the two denies the whole request.
        answer(page.activity, new int[] {ok, no});
        chrome.onPermissionRequest(stale);
        // A newer generation bound before the answer makes the pending request stale, so it is
        // denied even though both are granted.
        page.bind(2);
        answer(page.activity, new int[] {ok, ok});
        assertTrue(refused.denied && stale.denied);

        // Granted: only the capture resources, and the call takes ownership; a second prompt meanwhile is refused.
        Asked granted = new Asked(HOME, audio, video, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), busy = new Asked(HOME, video);
        chrome.onPermissionRequest(granted);
        chrome.onPermissionRequest(busy);
        assertTrue(busy.denied);
        // The shadow's permission state is set as well, so both the prompt's answer and the app's
        // permission state report granted.
        shadowOf(app).grantPermissions(both);
        answer(page.activity, new int[] {ok, ok});
        // Only the capture resources are granted; the protected-media id is dropped.
        assertArrayEquals(new String[] {audio, video}, granted.granted);
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Asked held = new Asked(HOME, video);
        // Once the call owns capture, a later video request is granted at once with no new prompt.
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[] {video}, held.granted);
    }

    static WebChromeClient.FileChooserParams chooser(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserReturnsTheSelection() {
        PageHarness page = PageHarness.open();
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        Uri[][] chosen = new Uri[2][];
        int multiple = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        assertTrue(chrome.onShowFileChooser(page.webView, value -> chosen[0] = value, chooser(multiple, "image/*", "application/pdf, text/plain")));
        assertFalse(chrome.onShowFileChooser(page.webView, value -> { }, chooser(multiple)));
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(4002, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertArrayEquals(new String[] {"image/*", "application/pdf", "text/plain"},
                picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent selection = new Intent().setData(Uri.parse("content://docs/ignored"));
        selection.setClipData(clip);
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, selection);
        assertArrayEquals(new Uri[] {a, b}, chosen[0]);

        // One type; a selection that is not a content URI is refused as a whole.
        chosen[1] = new Uri[0];
        assertTrue(chrome.onShowFileChooser(page.webView, value -> chosen[1] = value, chooser(0, "image/png")));
        picker = shadowOf(page.activity).getNextStartedActivityForResult();
        // A single accept type becomes the intent type, and mode 0 does not allow multiple
        // selection.
        assertEquals("image/png", picker.intent.getType());
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertNull(chosen[1]);
    }
}
