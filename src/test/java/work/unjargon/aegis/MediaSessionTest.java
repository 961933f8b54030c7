/*
 * Robolectric tests that drive the microphone, audio playback, camera, direct camera and
 * screen-share sessions through PageHarness requests and events. A PrimaryCallTest.Remote plays
 * the page's own peer connection. Most tests follow one path: start a session, get its offer as an
 * event or answer the page's offer, exchange ICE candidates both ways, wait for a "connected"
 * state event, then stop and watch the remote peer disconnect. Setup grants camera and microphone
 * permissions and opens a harness before each test, and every harness is closed after it. Screen
 * sharing also walks the capture-consent activity result and the foreground service lifecycle,
 * reusing one Share holder across shares.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/** The legacy media sessions as the page drives them; the page's peer is a second stand-in peer. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {
    PageHarness page;

    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the harness opens, since the sessions below capture from the camera and
        // microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        page = PageHarness.open();
        page.bind(0);
    }

    @After
    public void close() {
        PageHarness.closeAll();
    }

    @Test
    public void microphoneOffersAndConnectsToThePage() throws Exception {
        // A second start returns the same session rather than opening another.
        String session = ok(page.request("startMicrophone", null)).getString("session");
        assertEquals(session, ok(page.request("startMicrophone", null)).getString("session"));
        // Requests naming a session that was never started fail with the session error code.
        assertEquals("microphone-session",
                page.request("setMicrophoneAnswer", new JSONObject().put("session", "other").put("sdp", "v=0")).getString("error"));
        // The offer arrives only as an event after activation; the start reply carries just the
        // session.
        ok(page.request("activateMicrophone", new JSONObject().put("session", session)));
        String offer = payload(page.event("microphone-offer")).getString("sdp");
        assertTrue(offer.contains("m=audio") && offer.contains("aegis-native-microphone"));
        PrimaryCallTest.Remote remote = new PrimaryCallTest.Remote();
        String answer = remote.answer(offer);
        ok(page.request("setMicrophoneAnswer", params(session).put("sdp", answer)));
        candidates(session, "addMicrophoneCandidate", remote, "microphone-candidate");
        // Waits for this session's state event, not just any "connected" payload, by also matching
        // the event name.
        page.await(m -> "connected".equals(payload(m).optString("state")) && "microphone-state".equals(m.optString("name")));
        remote.await(PeerConnection.PeerConnectionState.CONNECTED);
        // An empty candidate string is rejected with the candidate error code rather than ignored.
        assertEquals("microphone-candidate", page.request("addMicrophoneCandidate",
                params(session).put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "")).getString("error"));
        ok(page.request("stopMicrophone", params(session)));
        remote.await(PeerConnection.PeerConnectionState.DISCONNECTED);
        // After stopping, the session id is no longer known.
        assertEquals("microphone-session", page.request("activateMicrophone", params(session)).getString("error"));
    }

    @Test
    public void audioPlaybackAnswersThePageOffer() throws Exception {
        // Sending an offer before any playback session exists fails.
        assertEquals("playback-session", page.request("setAudioPlaybackOffer",
                new JSONObject().put("session", "none").put("sdp", "v=0")).getString("error"));
        String session = ok(page.request("startAudioPlayback", null)).getString("session");
        PrimaryCallTest.Remote remote = new PrimaryCallTest.Remote();
        // Here the page offers and the app answers, so the page's peer carries the audio track and
        // the app's answer must be receive-only.
        remote.pc.addTrack(remote.factory.createAudioTrack("page-audio", remote.factory.createAudioSource(new MediaConstraints())),
                java.util.Collections.singletonList("page"));
        String offer = remote.describe(true, null).description;
        ok(page.request("setAudioPlaybackOffer", params(session).put("sdp", offer)));
        String answer = payload(page.event("audio-playback-answer")).getString("sdp");
        assertTrue(answer.contains("a=recvonly"));
        remote.accept(new SessionDescription(SessionDescription.Type.ANSWER, answer));
        candidates(session, "addAudioPlaybackCandidate", remote, "audio-playback-candidate");
        // The ready event comes only after the page's offer, the answer and the candidates.
        assertEquals(session, payload(page.event("audio-playback-ready")).getString("session"));
        remote.await(PeerConnection.PeerConnectionState.CONNECTED);
        ok(page.request("stopAudioPlayback", params(session)));
        remote.await(PeerConnection.PeerConnectionState.DISCONNECTED);
    }


    @Test
    public void cameraOffersZoomsAndChangesFormat() throws Exception {
        // A camera id the camera manager does not know fails before any session exists.
        assertEquals("camera-id", page.request("startCamera", new JSONObject().put("cameraId", "9")).getString("error"));
        JSONObject started = startCamera();
        String session = started.getString("session");
        // The maximum zoom is the top of the fake camera's 1x to 2x zoom ratio range.
        assertEquals(2.0, started.getDouble("maximumZoom"), 0.001);
        ok(page.request("activateCamera", params(session)));
        String offer = payload(page.event("camera-offer")).getString("sdp");
        assertTrue(offer.contains("m=video") && offer.contains("aegis-native-camera"));
        PrimaryCallTest.Remote remote = new PrimaryCallTest.Remote();
        ok(page.request("setCameraAnswer", params(session).put("sdp", remote.answer(offer))));
        candidates(session, "addCameraCandidate", remote, "camera-candidate");
        page.await(m -> "camera-state".equals(m.optString("name")) && "connected".equals(payload(m).optString("state")));
        // A zoom of 5 is clamped to the 2x maximum, and the reply reports the applied value.
        assertEquals(2.0, ok(page.request("setCameraZoom", params(session).put("zoom", 5))).getDouble("zoom"), 0.001);
        // A 90 fps request comes back as 60 fps, while 640x480 is kept.
        JSONObject format = ok(page.request("setCameraFormat", params(session).put("width", 640).put("height", 480).put("fps", 90)));
        assertEquals("640x480@60", format.getInt("width") + "x" + format.getInt("height") + "@" + format.getInt("fps"));
        // The stats report the format as it was applied, 60 fps rather than the 90 requested.
        JSONObject stats = ok(page.request("getCameraCaptureStats", params(session)));
        assertEquals(640, stats.getInt("requestedWidth"));
        assertEquals(60, stats.getInt("requestedFps"));
        ok(page.request("stopCamera", params(session)));
        remote.await(PeerConnection.PeerConnectionState.DISCONNECTED);
        // Zooming, reformatting and stopping must not emit any camera error.
        assertTrue(page.events("camera-error").toString(), page.events("camera-error").isEmpty());
    }

    @Test
    public void cameraDirectSendsTheCameraOnItsOwnPeer() throws Exception {
        String session = startCamera().getString("session");
        String operation = "123e4567-e89b-12d3-a456-426614174000";
        // The direct camera session rides on an already-started camera session and is identified
        // separately by its operation id.
        JSONObject request = params(session).put("operationId", operation).put("primaryToken", "t")
                .put("videoIntentRevision", 0).put("videoAttachmentRevision", 1).put("maxBitrateBps", 2500000)
                .put("maxFramerate", 30).put("preferredCodec", "VP8").put("preferredCodecSignature", variantKey("VP8"))
                .put("degradationPreference", "maintain-framerate");
        // The request is copied through its JSON text so the valid one stays intact. An operation
        // id in the wrong shape is refused with the identity code.
        assertEquals("camera-direct-identity", page.request("startCameraDirect",
                new JSONObject(request.toString()).put("operationId", "1-1-1-1-1")).getString("error"));
        ok(page.request("startCameraDirect", request));
        JSONObject offered = payload(page.event("camera-direct-offer"));
        // The offer event echoes the operation id, the primary token and the attachment revision
        // back to the page.
        assertEquals(operation + " t 1", offered.getString("operationId") + " " + offered.getString("primaryToken")
                + " " + offered.getInt("videoAttachmentRevision"));
        String offer = offered.getString("sdp");
        // With VP8 preferred by its variant key, VP9 is absent from the offer.
        assertTrue(offer, offer.contains("VP8/90000") && !offer.contains("VP9/90000"));
        PrimaryCallTest.Remote remote = new PrimaryCallTest.Remote();
        // An answer under another operation id is refused, even for the right session.
        assertEquals("camera-direct-operation", page.request("setCameraDirectAnswer",
                params(session).put("operationId", "00000000-0000-0000-0000-000000000000").put("sdp", "v=0")).getString("error"));
        ok(page.request("setCameraDirectAnswer", params(session).put("operationId", operation).put("sdp", remote.answer(offer))));
        // Candidates are sent inline because each one must carry the operation id, which the
        // candidates() helper does not add.
        for (IceCandidate candidate : remote.gathered()) {
            ok(page.request("addCameraDirectCandidate", params(session).put("operationId", operation)
                    .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp)));
        }
        assertEquals(operation, payload(page.event("camera-direct-candidate")).getString("operationId"));
        page.await(m -> "camera-direct-state".equals(m.optString("name")) && "connected".equals(payload(m).optString("state")));
        JSONObject stats = ok(page.request("getCameraDirectStats", params(session).put("operationId", operation)));
        assertTrue(stats.toString(), stats.getBoolean("active") && stats.getString("codec").equalsIgnoreCase("video/VP8"));
        // Stopping the direct send leaves the camera session alive, so the camera is stopped
        // separately at the end.
        ok(page.request("stopCameraDirect", params(session).put("operationId", operation)));
        assertEquals(operation, payload(page.event("camera-direct-stopped")).getString("operationId"));
        remote.await(PeerConnection.PeerConnectionState.DISCONNECTED);
        ok(page.request("stopCamera", params(session)));
    }

    @Test
    public void screenShareRunsInItsForegroundServiceUntilStopped() throws Exception {
        JSONObject request = new JSONObject().put("preferredCodec", "VP8").put("preferredCodecSignature", variantKey("VP8"))
                .put("maxBitrateBps", 2500000).put("maxFramerate", 24);
        // Marks a call active before any share is started.
        ok(page.request("updateCallState", new JSONObject().put("state", new JSONObject().put("active", true))));
        // A zero maximum frame rate is refused by the screen-share policy before any consent is
        // asked.
        assertEquals("screen-share-policy", page.request("startScreenShare",
                new JSONObject(request.toString()).put("maxFramerate", 0)).getString("error"));
        // The notification's "Stop sharing" action ends the first share.
        ScreenShareForegroundService service = share(request);
        // The service's foreground notification carries the stop action whose intent is replayed
        // below.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop sharing", notification.actions[0].title.toString());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Also drains earlier stop records, so the wait below sees only stops that happen after
        // the action.
        assertFalse(stopped());
        new ScreenShareActionReceiver().onReceive(RuntimeEnvironment.getApplication(), stop);
        PageHarness.waitFor(MediaSessionTest::stopped);
        // Kept because the second share overwrites screen.session.
        String ended = screen.session;
        screen.remote.await(PeerConnection.PeerConnectionState.DISCONNECTED);
        // Once stopped from the notification, the session no longer answers requests.
        assertEquals("screen-share-session", page.request("getScreenShareStats", params(ended)).getString("error"));
        // A second share, answered and measured, ends by stopScreenShare.
        share(request);
        JSONObject stats = ok(page.request("getScreenShareStats", params(screen.session)));
        assertTrue(stats.toString(), stats.getBoolean("active") && stats.getString("codec").equalsIgnoreCase("video/VP8"));
        ok(page.request("stopScreenShare", params(screen.session)));
        screen.remote.await(PeerConnection.PeerConnectionState.DISCONNECTED);
        assertTrue(stopped());
    }

    /** The share being driven and the page's peer for it. */
    static final class Share {
        /**
         * Both fields are overwritten by each share() call, so they always describe the latest
         * share.
         */
        String session;
        PrimaryCallTest.Remote remote;
    }

    final Share screen = new Share();

    /** Consent, the foreground service, then the offer answered and connected. */
    ScreenShareForegroundService share(JSONObject request) throws Exception {
        // Sent without waiting, because the reply comes only after the consent result and service
        // start below.
        int id = page.send("startScreenShare", request);
        // The app asks for capture consent through an activity result; feeding RESULT_OK with a
        // grant intent lets the share proceed.
        ShadowActivity.IntentForResult consent = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("screen-capture-grant"));
        Intent started;
        // Skips any other service started earlier until it reaches the screen-share service.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!ScreenShareForegroundService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric records the start without running the service, so it is created and started
        // here from the recorded intent.
        ScreenShareForegroundService service = Robolectric.buildService(ScreenShareForegroundService.class, started)
                .create().startCommand(0, 1).get();
        screen.session = ok(page.reply(id)).getString("session");
        // Matches the offer to this session, so events left over from an earlier share are not
        // taken.
        String offer = payload(page.await(m -> "screen-share-offer".equals(m.optString("name"))
                && screen.session.equals(payload(m).optString("session")))).getString("sdp");
        screen.remote = new PrimaryCallTest.Remote();
        ok(page.request("setScreenShareAnswer", params(screen.session).put("sdp", screen.remote.answer(offer))));
        for (IceCandidate candidate : screen.remote.gathered()) {
            ok(page.request("addScreenShareCandidate", params(screen.session).put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp)));
        }
        page.await(m -> "screen-share-state".equals(m.optString("name")) && "connected".equals(payload(m).optString("state"))
                && screen.session.equals(payload(m).optString("session")));
        return service;
    }

    /** Whether a stopService for the screen-share service came since the last look. */
    static boolean stopped() {
        // Drains the stopped-service queue, so each call reports only stops recorded since the
        // previous call.
        boolean found = false;
        for (Intent each; (each = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            found |= ScreenShareForegroundService.class.getName().equals(each.getComponent().getClassName());
        }
        return found;
    }

    String variantKey(String codec) throws Exception {
        // Reads the sender codec list the app reported in its init capabilities, so requests name
        // a variant key that actually exists. A missing codec fails with the full list.
        JSONArray codecs = page.init.getJSONObject("capabilities").getJSONObject("nativeRtc").getJSONArray("senderCodecs");
        for (int i = 0; i < codecs.length(); i++) {
            if (codec.equals(codecs.getJSONObject(i).getString("codec"))) return codecs.getJSONObject(i).getString("variantKey");
        }
        throw new AssertionError(codecs.toString());
    }

    /** A front camera with a 2x zoom range, added through Robolectric's camera manager, started at 1280x720. */
    JSONObject startCamera() throws Exception {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // A front camera with a 270-degree sensor, with outputs from 640x480 up to 1920x1080 and
        // AE ranges that top out at 30 fps.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 2f));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", camera);
        return ok(page.request("startCamera", new JSONObject().put("cameraId", "1").put("width", 1280).put("height", 720).put("fps", 30)));
    }

    // ---- helpers ----

    static JSONObject ok(JSONObject reply) {
        // Fails with the whole reply when "ok" is not true. Otherwise it returns the result
        // object, which may be null.
        assertTrue(reply.toString(), reply.optBoolean("ok"));
        return reply.optJSONObject("result");
    }

    static JSONObject payload(JSONObject event) {
        // Returns an empty object when the payload is missing, so the event predicates can call
        // optString without a null check.
        return event.optJSONObject("payload") == null ? new JSONObject() : event.optJSONObject("payload");
    }

    static JSONObject params(String session) throws Exception {
        return new JSONObject().put("session", session);
    }

    /** Trades candidates both ways: the page's go to the app by method, the app's event reaches the page's peer. */
    void candidates(String session, String method, PrimaryCallTest.Remote remote, String event) throws Exception {
        // Every candidate the page's peer gathered is sent to the app. Only the first candidate
        // event from the app is handed to the page's peer, and that add must succeed.
        for (IceCandidate candidate : remote.gathered()) {
            ok(page.request(method, params(session).put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp)));
        }
        JSONObject theirs = payload(page.event(event));
        assertTrue(remote.pc.addIceCandidate(new IceCandidate(theirs.getString("sdpMid"),
                theirs.getInt("sdpMLineIndex"), theirs.getString("candidate"))));
    }
}
