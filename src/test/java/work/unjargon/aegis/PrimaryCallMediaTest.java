/*
 * Drives the primary call's local media from the page's side through JSON requests to a running
 * MainActivity. One test registers a fake front camera, opens a camera track, changes its
 * constraints and checks lock-screen handling. It then checks presentation and snapshot before
 * releasing the track. The other test obtains a screen track through the consent prompt and
 * ScreenShareForegroundService, then stops the share. Both start from call, which opens the page,
 * binds generation 1 and connects a peer through PrimaryCallTest.connect.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static work.unjargon.aegis.PrimaryCallTest.json;
import static work.unjargon.aegis.PrimaryCallTest.result;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/** The primary call's local video as the page drives it: camera and screen tracks, presentation, snapshot. */
@RunWith(RobolectricTestRunner.class)
public class PrimaryCallMediaTest {
    @After
    public void close() {
        PageHarness.closeAll();
    }

    /**
     * The reply must not have ok set to true and must carry exactly this error code; the reply's
     * text is the assertion message.
     */
    static void failsWith(String error, JSONObject reply) {
        assertTrue(reply.toString(), !reply.optBoolean("ok") && reply.optString("error").equals(error));
    }

    static PageHarness call(String peer) throws Exception {
        PageHarness page = PageHarness.open();
        page.bind(1);
        PrimaryCallTest.connect(page, peer, false);
        return page;
    }

    @Test
    public void cameraTrackConstrainedPresentedAndReleased() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the camera permission and registers one front-facing camera with the
        // backward-compatible capability under id "0", so "0" can be opened and "9" cannot.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
        String peer = UUID.randomUUID().toString();
        PageHarness page = call(peer);

        // An unknown device id and a 100-pixel width are refused before any track exists.
        failsWith("native-camera-device", page.request("call.camera", json("deviceId", "9")));
        failsWith("native-camera-format", page.request("call.camera", json("deviceId", "0", "width", 100)));
        // A 640×480 request opens camera "0"; settings report the device with a "native-camera2:"
        // prefix and the front lens as facing mode "user".
        JSONObject track = (JSONObject) result(page.request("call.camera",
                json("deviceId", "0", "width", 640, "height", 480)));
        String id = track.getString("id");
        assertEquals("native-camera2:0", track.getJSONObject("settings").getString("deviceId"));
        assertEquals("user", track.getJSONObject("settings").getString("facingMode"));
        assertEquals(640, track.getJSONObject("capture").getInt("requestedWidth"));
        // The device stays owned by the first track, so a second open of "0" is refused.
        failsWith("native-camera-already-owned", page.request("call.camera", json("deviceId", "0")));

        // Constraints change the requested format; missing fields keep theirs, a bad one is refused.
        JSONObject capture = ((JSONObject) result(page.request("call.constraints",
                json("id", id, "constraints", json("width", 320, "frameRate", 15))))).getJSONObject("capture");
        assertEquals(320, capture.getInt("requestedWidth"));
        assertEquals(480, capture.getInt("requestedHeight"));
        assertEquals(15, capture.getInt("requestedFps"));
        failsWith("native-camera-format", page.request("call.constraints",
                json("id", id, "constraints", json("height", 100))));
        // Puts the camera track on the peer's video sender.
        assertEquals(true, result(page.request("call.replace", json("peer", peer, "kind", "video", "id", id))));

        // The screen lock turns the camera off; unlocking hands it back to the peer, on again.
        NativeCallSession session = ReflectionHelpers.getField(page.activity, "primaryCall");
        org.webrtc.MediaStreamTrack local = session.track(id).join().value;
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Locked keyguard plus ACTION_SCREEN_OFF disables the track, and unlocking plus
        // ACTION_USER_PRESENT enables it again; both are polled because the change may land after
        // the broadcast returns.
        shadowOf(keyguard).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        PageHarness.waitFor(() -> !local.enabled());
        shadowOf(keyguard).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        PageHarness.waitFor(local::enabled);

        // Presented in the local slot: page pixels scale by the WebView's width over the viewport.
        JSONObject place = json("slot", "localVideo", "id", id, "visible", true,
                "viewportWidth", page.webView.getWidth() / 2, "left", 10, "top", 10, "width", 80, "height", 60);
        JSONObject slot = (JSONObject) result(page.request("call.present", place));
        assertEquals(id, slot.getString("id"));
        assertEquals(160, slot.getInt("baseWidth"));
        // put changes place itself, so the same request is reused with the unknown slot name
        // "sideVideo".
        failsWith("native-video-slot", page.request("call.present", place.put("slot", "sideVideo")));
        JSONObject presentation = (JSONObject) result(page.request("call.presentation", new JSONObject()));
        assertEquals(id, presentation.getJSONObject("localVideo").getString("id"));
        // The snapshot lists the camera as the only track and repeats the presentation.
        JSONObject snapshot = (JSONObject) result(page.request("call.snapshot", new JSONObject()));
        JSONArray tracks = snapshot.getJSONArray("tracks");
        assertEquals(1, tracks.length());
        assertEquals(id, tracks.getJSONObject(0).getString("id"));
        assertEquals(id, snapshot.getJSONObject("presentation").getJSONObject("localVideo").getString("id"));

        // Released, the track leaves the slot and the call.
        assertEquals(true, result(page.request("call.release", json("id", id))));
        presentation = (JSONObject) result(page.request("call.presentation", new JSONObject()));
        assertEquals("", presentation.getJSONObject("localVideo").getString("id"));
        failsWith("native-track-retired", page.request("call.track", json("id", id)));
    }

    @Test
    public void screenTrackAfterConsentAndForegroundService() throws Exception {
        String peer = UUID.randomUUID().toString();
        PageHarness page = call(peer);
        // No call is active yet, so the first screen request fails.
        failsWith("native-error", page.request("call.screen", new JSONObject())); // no active call
        // Marks the call active and connected, which the screen request needs.
        page.request("updateCallState", json("state", json("active", true, "journey", "connected")));

        // The system asks for consent; the user grants it and the share service enters the foreground.
        int request = page.send("call.screen", new JSONObject());
        failsWith("native-error", page.request("call.screen", new JSONObject())); // one prompt at a time
        // Takes the consent intent the activity started for a result and answers it with
        // RESULT_OK.
        ShadowActivity.IntentForResult consent = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Application app = RuntimeEnvironment.getApplication();
        // Started services are skipped until the screen-share one appears, since other services
        // may have been started first.
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(ScreenShareForegroundService.class.getName()));
        // Creating the service and running its start command lets the pending screen request
        // complete.
        Robolectric.buildService(ScreenShareForegroundService.class, started).create().startCommand(0, 1);
        JSONObject track = (JSONObject) result(page.reply(request));
        String id = track.getString("id");
        // The screen track's id carries the "aegis-screen-" prefix and its display surface is
        // "monitor".
        assertTrue(id.startsWith("aegis-screen-"));
        assertEquals("monitor", track.getJSONObject("settings").getString("displaySurface"));
        assertEquals(true, result(page.request("call.replace", json("peer", peer, "kind", "video", "id", id))));

        // Stopping the share retires the call's screen track and the service.
        assertEquals(true, result(page.request("stopScreenShare", new JSONObject())));
        failsWith("native-track-retired", page.request("call.track", json("id", id)));
        assertEquals(ScreenShareForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
