/*
 * Stands in for the web page under Robolectric. It launches MainActivity with a
 * CallForegroundService already bound, fakes the page load and picks up the init message the app
 * posts to the WebView. It then speaks the JSON request protocol over the port that message
 * carried. Replies and events the app posts on that port collect in received, and ArrayBuffer
 * frames collect in frames through PortShadow. Calls must follow launch, then load (open does
 * both), before bind or any request, since envelope reads the session from init and post needs
 * pagePort. closeAll must run after each test because LAUNCHED and the port maps are static.
 */
package work.unjargon.aegis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import work.unjargon.aegis.server.AppServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the page's part for tests and the start: the web app is another program, and under
 * Robolectric the WebView runs no JavaScript. The shadows below are the host's part that a phone's
 * WebView supplies (postWebMessage and ArrayBuffer messages on the channel's ports).
 */
final class PageHarness {
    /**
     * Upper bound in milliseconds on how long waitFor keeps polling before it fails with a
     * timeout.
     */
    static final long BOUND_MS = 10_000;
    /** The app's server replacement; the setting points the app at it before anything reads it. */
    static final AppServer SERVER = startServer();
    /**
     * Every controller any harness has created in this process; closeAll destroys those still
     * alive and then empties the list.
     */
    private static final List<ActivityController<MainActivity>> LAUNCHED = new ArrayList<>();

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final CallForegroundService service;
    /**
     * Replies and events the app posted on the page port, in arrival order; copy-on-write lists
     * let the polling loops iterate while the port callback appends.
     */
    final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /**
     * ArrayBuffer payloads the app posted toward this page's port, appended by
     * PortShadow.postMessage.
     */
    final List<byte[]> frames = new CopyOnWriteArrayList<>();
    /**
     * Set by takeInit from the first posted message whose origin matches the page; stays null
     * until load succeeds.
     */
    JSONObject init;
    RoboWebMessagePort pagePort;
    /**
     * Stays -1 until bind, and envelope copies it into every request.
     */
    int generation = -1;
    /**
     * Request ids start at 1 and rise by one for each request or send, so ids are unique within
     * one harness.
     */
    private int nextId = 1;

    private PageHarness(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before the activity so that the activity's bindService gets this
        // instance's binder rather than a fresh service.
        service = Robolectric.buildService(CallForegroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CallForegroundService.class), service.onBind(new Intent()));
        // setup drives the activity through create, start and resume, so the WebView is attached
        // and has a URL once it returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        LAUNCHED.add(controller);
        webView = find(activity.getWindow().getDecorView());
    }

    private static AppServer startServer() {
        try {
            AppServer server = AppServer.start();
            System.setProperty("aegis.origin", server.origin());
            return server;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches MainActivity with this intent (null: a launcher start) without loading the page. */
    static PageHarness launch(Intent intent) {
        // A null intent becomes a plain ACTION_MAIN, as a launcher start would send.
        return new PageHarness(intent == null ? new Intent(Intent.ACTION_MAIN) : intent);
    }

    /** Launches, completes the page load and takes the init message; the bridge is then open. */
    static PageHarness open() {
        PageHarness page = launch(null);
        page.load();
        if (page.init == null) throw new AssertionError("no init message reached the page");
        return page;
    }

    /** Closes every activity that earlier launches left open (the app keeps its visibility in statics). */
    static void closeAll() {
        // Already destroyed controllers are skipped; a visible activity is paused and stopped
        // first so destroy arrives in lifecycle order.
        for (ActivityController<MainActivity> launched : LAUNCHED) {
            if (launched.get().isDestroyed()) continue;
            if (MainActivity.isVisible()) launched.pause().stop();
            launched.destroy();
        }
        LAUNCHED.clear();
        // Runs whatever the teardown posted to the main looper before the next test starts.
        idle();
    }

    /**
     * Depth-first search of the view tree in child order; returns the first WebView found, or null
     * when there is none.
     */
    private static WebView find(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    String url() {
        return webView.getUrl();
    }

    /** The page finishes loading; its script evaluation answers and it takes the init message. */
    @SuppressWarnings("unchecked")
    void load() {
        // Fires page-started and page-finished on the app's own WebViewClient with the current
        // URL, then idles so the app's reaction runs.
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url(), null);
        client.onPageFinished(webView, url());
        idle();
        WebViewShadow page = Shadow.extract(webView);
        // Each recorded evaluation of WebContract.SCRIPT that carries a callback is answered with
        // the string "null"; evaluations of other scripts stay recorded and unanswered.
        for (Object[] evaluated : page.evaluated) {
            if (WebContract.SCRIPT.equals(evaluated[0]) && evaluated[1] != null) {
                ((android.webkit.ValueCallback<String>) evaluated[1]).onReceiveValue("null");
            }
        }
        // Drops the answered records so a later load does not answer the same callbacks twice.
        page.evaluated.removeIf(e -> WebContract.SCRIPT.equals(e[0]));
        waitFor(() -> takeInit() != null);
    }

    /**
     * Scans postWebMessage records in order and takes the first whose target origin matches the
     * page. It parses that message's data as init and takes port 0 as the page's end. It then
     * registers a callback that parses every reply into received. Returns null while nothing
     * matches, so waitFor can poll it.
     */
    private JSONObject takeInit() {
        WebViewShadow shadow = Shadow.extract(webView);
        for (Object[] posted : shadow.posted) {
            WebMessage message = (WebMessage) posted[0];
            Uri origin = (Uri) posted[1];
            // A real WebView delivers a message only to a page of the target origin.
            Uri page = Uri.parse(url());
            // Only scheme and host are compared; a port or path in the origin does not matter
            // here.
            if (!origin.getScheme().equals(page.getScheme()) || !origin.getHost().equals(page.getHost())) continue;
            try {
                init = new JSONObject(message.getData());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Port 0 of the init message is the page's end of the channel; its connected port is
            // the app's end.
            pagePort = (RoboWebMessagePort) message.getPorts()[0];
            pagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage reply) {
                    try {
                        received.add(new JSONObject(reply.getData()));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            });
            // Lets PortShadow route the app's ArrayBuffer frames, which arrive on the connected
            // port, back to this harness.
            PortShadow.pages.put(pagePort, this);
            return init;
        }
        return null;
    }

    String session() {
        // optString yields an empty string when init has no session field.
        return init.optString("session");
    }

    /** The page binds a call generation (no reply). */
    void bind(int generation) {
        // Stored before posting so that the envelope carries the new generation; the null id means
        // the app sends no reply.
        this.generation = generation;
        post(envelope(null, "bindCallGeneration", null));
    }

    /**
     * Builds the request object: for example envelope(3, "call.track", {"id":"x"}) gives
     * {"v":1,"session":…,"generation":1,"method":"call.track","id":3,"params":{"id":"x"}} after
     * bind(1). A null id or null params leaves that key out.
     */
    JSONObject envelope(Object id, String method, JSONObject params) {
        try {
            JSONObject request = new JSONObject().put("v", 1).put("session", session())
                    .put("generation", generation).put("method", method);
            if (id != null) request.put("id", id);
            if (params != null) request.put("params", params);
            return request;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void post(JSONObject request) {
        post(request.toString());
    }

    /**
     * Takes raw text so that malformed input can be sent too; the idle lets the app handle the
     * message and post any reply before this returns.
     */
    void post(String raw) {
        pagePort.postMessage(new WebMessage(raw));
        idle();
    }

    /** Sends a request and waits for its reply. */
    JSONObject request(String method, JSONObject params) {
        int id = nextId++;
        post(envelope(id, method, params));
        return reply(id);
    }

    /** Sends a request with no wait; reply(id) collects it. */
    int send(String method, JSONObject params) {
        int id = nextId++;
        post(envelope(id, method, params));
        return id;
    }

    JSONObject reply(int id) {
        // Matches the first message that has an "ok" key and this id; the default of -1 keeps
        // messages without an id from matching, because ids start at 1.
        return await(m -> m.has("ok") && m.optInt("id", -1) == id);
    }

    JSONObject event(String name) {
        return await(m -> "event".equals(m.optString("type")) && name.equals(m.optString("name")));
    }

    /**
     * Returns the matching events already received, without idling or waiting.
     */
    List<JSONObject> events(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : received) {
            if ("event".equals(m.optString("type")) && name.equals(m.optString("name"))) out.add(m);
        }
        return out;
    }

    /**
     * Each poll rescans received from the start and messages are never removed, so a second await
     * with the same predicate returns the same earlier message.
     */
    JSONObject await(Predicate<JSONObject> match) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject m : received) {
                if (match.test(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The page sends a binary frame (ArrayBuffer) on its port. */
    void postFrame(byte[] frame) {
        // The frame goes to the app's end of the channel, through the compat callback PortShadow
        // recorded for that port.
        PortShadow.deliver(pagePort.getConnectedPort(), frame);
        idle();
    }

    static void idle() {
        // Runs every task currently due on the main looper, including tasks posted while it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the bound runs out. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Idles, then tests the condition; the 5 ms sleep between rounds gives work on other
        // threads time to finish and post back to the main looper.
        long end = System.currentTimeMillis() + BOUND_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records postWebMessage, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class WebViewShadow extends ShadowWebView {
        /**
         * Each entry holds the message and its target origin, in the order the app posted them.
         */
        final List<Object[]> posted = new CopyOnWriteArrayList<>();
        /**
         * Each entry holds the script and its callback, which may be null.
         */
        final List<Object[]> evaluated = new CopyOnWriteArrayList<>();
        @RealObject WebView real;

        /** A phone's WebView takes its frame in layout; Robolectric's WebView provider drops it. */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View.setFrame directly, past the WebView, so that the view's width follows
            // layout; the media test relies on getWidth for presentation scaling.
            return Shadow.directlyOn(real, android.view.View.class, "setFrame", ClassParameter.from(int.class, left),
                    ClassParameter.from(int.class, top), ClassParameter.from(int.class, right),
                    ClassParameter.from(int.class, bottom));
        }

        @Implementation
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            evaluated.add(new Object[] {script, callback});
            // The call is recorded before ShadowWebView handles it, so load can find and answer
            // the callback.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void postWebMessage(WebMessage message, Uri targetOrigin) {
            // Messages are only recorded, never delivered; takeInit plays their delivery.
            posted.add(new Object[] {message, targetOrigin});
        }
    }

    /** A phone's WebView carries ArrayBuffer messages on message ports. */
    @Implements(className = "androidx.webkit.WebViewFeature")
    public static class FeatureShadow {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Reports ArrayBuffer messaging as supported and asks the real implementation about
            // every other feature.
            return WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER.equals(feature)
                    || (boolean) Shadow.directlyOn(WebViewFeature.class, "isFeatureSupported",
                            ClassParameter.from(String.class, feature));
        }
    }

    /** ArrayBuffer messages both ways on the channel's ports; strings go the framework's way. */
    @Implements(className = "androidx.webkit.internal.WebMessagePortImpl")
    public static class PortShadow {
        /**
         * pages maps a page port to its harness; callbacks maps an app framework port to its
         * compat port and compat callback.
         */
        static final Map<WebMessagePort, PageHarness> pages = new ConcurrentHashMap<>();
        static final Map<WebMessagePort, Object[]> callbacks = new ConcurrentHashMap<>();

        @RealObject WebMessagePortCompat real;

        static void deliver(WebMessagePort appPort, byte[] frame) {
            // Invokes the compat callback the app set on this port directly, with an ArrayBuffer
            // message; a port without a recorded callback leaves callback null here and the call
            // throws.
            Object[] callback = callbacks.get(appPort);
            ((WebMessagePortCompat.WebMessageCallbackCompat) callback[1]).onMessage(
                    (WebMessagePortCompat) callback[0], new WebMessageCompat(frame));
        }

        @Implementation
        public void postMessage(WebMessageCompat message) {
            // ArrayBuffer messages never reach the framework port: the frame goes to the harness
            // whose page port is connected to this one, or is dropped if none is registered. Other
            // message types take the real path.
            if (message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER) {
                PageHarness page = pages.get(((RoboWebMessagePort) real.getFrameworkPort()).getConnectedPort());
                if (page != null) page.frames.add(message.getArrayBuffer());
                return;
            }
            Shadow.directlyOn(real, "androidx.webkit.internal.WebMessagePortImpl", "postMessage",
                    ClassParameter.from(WebMessageCompat.class, message));
        }

        @Implementation
        public void setWebMessageCallback(WebMessagePortCompat.WebMessageCallbackCompat callback) {
            // Recorded before delegating, so that deliver can find the callback as soon as the app
            // has set it.
            callbacks.put(real.getFrameworkPort(), new Object[] {real, callback});
            Shadow.directlyOn(real, "androidx.webkit.internal.WebMessagePortImpl", "setWebMessageCallback",
                    ClassParameter.from(WebMessagePortCompat.WebMessageCallbackCompat.class, callback));
        }
    }
}
