/*
 * Exercises the bridge end to end through PageHarness: a trusted page's init message, an untrusted
 * page's treatment, generation binding and the request envelope. Every test opens its pages
 * through the harness, and the @After hook closes them all, so no page outlives its test. Replies
 * are read from the messages the page received, which lets the tests prove that some requests got
 * no answer at all.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** The bridge itself: contract injection, the init message, generations and the envelope. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @After
    public void close() {
        PageHarness.closeAll();
    }

    @Test
    public void trustedPageGetsInitWithSessionAndCapabilities() throws Exception {
        PageHarness page = PageHarness.open();
        assertEquals("aegis-native-init", page.init.getString("type"));
        assertEquals(1, page.init.getInt("v"));
        assertEquals("work.unjargon.aegis", page.init.getString("applicationId"));
        // The session is a 36-character string; later replies must echo it exactly.
        assertEquals(36, page.session().length());
        JSONObject capabilities = page.init.getJSONObject("capabilities");
        assertTrue(capabilities.getBoolean("audioRouting"));
        assertEquals(1, capabilities.getInt("primaryPeer"));
        // Only the presence of the lens list is checked here, since its contents depend on the
        // cameras the test environment reports.
        assertTrue(capabilities.has("cameraLenses"));
    }

    @Test
    public void untrustedPageGetsNoContractAndNoBridge() {
        // No intent is passed, and a URL on another host is loaded. The client's page-start and
        // page-finish callbacks are then invoked by hand with the harness's URL, and the looper is
        // idled so any reaction has run.
        PageHarness page = PageHarness.launch(null);
        page.webView.loadUrl("https://elsewhere.example/");
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageStarted(page.webView, page.url(), null);
        client.onPageFinished(page.webView, page.url());
        PageHarness.idle();
        PageHarness.WebViewShadow shadow = Shadow.extract(page.webView);
        // Each recorded evaluation holds the script first; none may be the contract script, no
        // message port may be created, and nothing may be posted to the page.
        assertFalse(shadow.evaluated.stream().anyMatch(e -> WebContract.SCRIPT.equals(e[0])));
        assertTrue(shadowOf(page.webView).getCreatedPorts().isEmpty());
        assertTrue(shadow.posted.isEmpty());
    }

    @Test
    public void requestsAreAnsweredUnderTheBoundGeneration() throws Exception {
        PageHarness page = PageHarness.open();
        // After binding generation 3, replies carry generation 3 and the session from the init
        // message.
        page.bind(3);
        JSONObject reply = page.request("getVolumeCap", null);
        assertTrue(reply.getBoolean("ok"));
        assertEquals(3, reply.getInt("generation"));
        assertEquals(page.session(), reply.getString("session"));
        // A lower generation is refused; the bound one still answers.
        page.bind(2);
        // Later requests are stamped with generation 3 again; their success shows that the refused
        // bind left 3 bound.
        page.generation = 3;
        assertTrue(page.request("getVolumeCap", null).getBoolean("ok"));
        // An unknown method still gets a reply, with ok false and a named error, unlike the
        // envelope faults below.
        JSONObject unknown = page.request("noSuchMethod", null);
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("unknown-method", unknown.getString("error"));
    }

    @Test
    public void envelopeRefusalsGetNoReply() throws Exception {
        PageHarness page = PageHarness.open();
        page.bind(1);
        // Each envelope breaks one rule: a foreign session, generation 0, version 2, a body padded
        // by 512 KiB, and text that is not JSON. Their ids of 100 and above let the loop prove
        // that none was answered.
        page.post(page.envelope(100, "getVolumeCap", null).put("session", "another"));
        page.post(page.envelope(101, "getVolumeCap", null).put("generation", 0));
        page.post(page.envelope(102, "getVolumeCap", null).put("v", 2));
        JSONObject big = page.envelope(103, "getVolumeCap", null)
                .put("padding", "x".repeat(512 * 1024));
        page.post(big);
        page.post("not json");
        // A valid request after the faulty ones shows the bridge still answers.
        assertTrue(page.request("getVolumeCap", null).getBoolean("ok"));
        for (JSONObject message : page.received) {
            assertFalse(message.toString(), message.optInt("id") >= 100);
        }
        // Exactly one received message is a reply carrying ok, namely the valid request's.
        assertEquals(1, page.received.stream().filter(m -> m.has("ok")).count());
    }
}
