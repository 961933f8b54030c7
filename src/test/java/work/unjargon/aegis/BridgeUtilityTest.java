/*
 * Calls each of the bridge's utility methods the way a page does, through PageHarness requests,
 * and checks the effect on Robolectric's shadows of Android services. These cover window flags,
 * audio mode and focus, started services, the vibrator, notifications, started activities,
 * permission prompts, the camera list and the harness's test server. Most tests call open, which
 * grants the named permissions before the page opens and binds generation 1; the @After hook
 * closes every page. Helpers split replies into results or error codes, advance the main looper's
 * clock, answer permission prompts through the activity-result path, and drain the queue of
 * started services. A small ContentProvider serves as the document store for the file-save flow.
 */
package work.unjargon.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Range;
import android.webkit.WebMessage;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import work.unjargon.aegis.server.AppServer;

/** The bridge's utility jobs (mainactivity.md §1.3 B1–B12), each as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeUtilityTest {
    /**
     * These contact, invitation and capability values are the ones the bridge accepts; the tests
     * set them against rejected values such as "bad/id", "x" and "short".
     */
    private static final String CONTACT = "contact_0123456789abcdef";
    private static final String INVITE = "invite_0123456789abcdefg";
    private static final String CAPABILITY = "cap-0123456789012345678901234567890123456789";
    private final Application app = RuntimeEnvironment.getApplication();
    private PageHarness page;

    /**
     * Permissions are granted before the page opens, so the bridge sees them from the first
     * request. Binding generation 1 is needed before any request is answered.
     */
    private PageHarness open(String... granted) {
        shadowOf(app).grantPermissions(granted);
        page = PageHarness.open();
        page.bind(1);
        return page;
    }

    @After
    public void close() {
        PageHarness.closeAll();
    }

    /**
     * Builds an object from alternating key and value arguments: keys must be Strings, or the cast
     * throws. An odd count throws ArrayIndexOutOfBoundsException when the last key has no value.
     */
    private static JSONObject params(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    /**
     * Fails with the reply text unless ok is true, then returns the result, which may be a
     * Boolean, a Number, a JSONObject or a JSONArray depending on the method.
     */
    private static Object ok(JSONObject reply) {
        assertTrue(reply.toString(), reply.optBoolean("ok"));
        return reply.opt("result");
    }

    /**
     * Fails unless ok is false, then returns the error code, or an empty string if the reply has
     * none.
     */
    private static String error(JSONObject reply) {
        assertFalse(reply.toString(), reply.optBoolean("ok"));
        return reply.optString("error");
    }

    /**
     * Advances the main looper's clock by the given time, running every task that falls due, which
     * lets the tone test step through a tone's playback.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The system answers the last permission prompt, as it does, through the activity result. */
    private void answerPermissions(int result) {
        // Permissions are granted before the result is dispatched, so a check made while handling
        // the result already sees them. Every requested permission gets the same result code, and
        // the result is delivered in the shape of the framework's own permission result.
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        shadowOf(page.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                asked.requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        PageHarness.idle();
    }

    /** The services started since the last call, by class name. */
    private List<String> startedServices() {
        // Each getNextStartedService call removes one entry from the queue, so a call returns only
        // services started since the previous call; a first call can therefore discard earlier
        // starts.
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void callStateTakesAndReleasesTheCallAndFloatingLayoutIsAccepted() throws Exception {
        open(Manifest.permission.RECORD_AUDIO);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // An active call keeps the screen on, switches to communication mode and starts the call
        // foreground service.
        assertEquals(true, ok(page.request("updateCallState",
                params("state", params("active", true, "incoming", false, "journey", "connected", "video", false)))));
        assertTrue((page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(startedServices().contains(CallForegroundService.class.getName()));
        // A focus loss in the call reaches the page (on the main thread, as the framework delivers it).
        android.media.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        focus.getOnAudioFocusChangeListenerHandler().post(() -> focus.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
        // A transient loss in a call is reported with both interrupted and captureInterrupted set.
        JSONObject lost = page.event("audio-focus-changed").getJSONObject("payload");
        assertTrue(lost.getBoolean("interrupted") && lost.getBoolean("captureInterrupted"));
        // Ending the call clears the keep-screen-on flag and restores normal audio mode.
        assertEquals(true, ok(page.request("updateCallState", params("state", params("active", false)))));
        assertEquals(0, page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(true, ok(page.request("updateFloatingLayout",
                params("hasPrimary", true, "primaryAspect", 1.5))));
    }

    @Test
    public void toneRepliesWhenItEndsStopToneEndsItAndAnUnknownToneIsRefused() throws Exception {
        // Every media source reports a 400 ms duration. So after 200 ms the tone is still playing
        // and unanswered, and after 500 ms in all it has ended and is answered.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        open();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // send returns the request id without waiting, because playTone replies only when the tone
        // ends.
        int tone = page.send("playTone", params("name", "callConnectedSound", "volume", 0.8));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audio).getLastAudioFocusRequest().durationHint);
        idleFor(200);
        assertTrue("no reply before the tone ends", page.received.stream().noneMatch(m -> m.optInt("id") == tone));
        idleFor(300);
        assertEquals(true, ok(page.reply(tone)));
        // The tone's transient focus is abandoned once it ends.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

        int invite = page.send("playTone", params("name", "callInviteSound", "volume", 1));
        // stopTone answers at once and also completes the pending playTone for that name with
        // true.
        assertEquals(true, ok(page.request("stopTone", params("name", "callInviteSound"))));
        assertEquals(true, ok(page.reply(invite)));

        // A name the bridge does not know is refused with the error code "tone".
        assertEquals("tone", error(page.request("playTone", params("name", "fanfare", "volume", 1))));
    }

    @Test
    public void inviteVibrationStartsAndStops() throws Exception {
        open();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Each call reports true; the shadow vibrator confirms the vibration starting and
        // stopping.
        assertEquals(true, ok(page.request("inviteVibration", params("active", true))));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(true, ok(page.request("inviteVibration", params("active", false))));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void messageNotificationOnlyWhileHiddenAndGoneOnStart() throws Exception {
        open(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // While the page is visible the request succeeds but posts nothing; only once the activity
        // is paused and stopped does a notification appear.
        assertEquals(true, ok(page.request("notifyMessage", params("preview", "hello"))));
        assertEquals(0, shadowOf(notifications).size());
        page.controller.pause().stop();
        assertEquals(true, ok(page.request("notifyMessage", params("preview", " hi\nthere "))));
        assertEquals(1, shadowOf(notifications).size());
        // The preview loses its spaces and newline: " hi\nthere " becomes "hithere".
        assertEquals("hithere", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // Bringing the activity back to the foreground removes the posted notification.
        page.controller.start().resume();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void audioRoutesListSelectAndCapTheVolumeOnTheSpeaker() throws Exception {
        open();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The bridge lists routes in the order given, earpiece first and speaker second, so index
        // 1 is the speaker.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        JSONArray routes = (JSONArray) ok(page.request("listAudioRoutes", null));
        assertEquals(2, routes.length());
        JSONObject speaker = routes.getJSONObject(1);
        assertEquals("speaker", speaker.getString("kind"));
        assertFalse(speaker.getBoolean("selected"));
        // The volume cap is 1 until the speaker is selected and 0.3 afterwards. Setting it to 1
        // while on the speaker still reads 0.3.
        assertEquals(1, ((Number) ok(page.request("getVolumeCap", null))).doubleValue(), 0);
        assertEquals(true, ok(page.request("setAudioRoute", params("id", speaker.getString("id")))));
        assertTrue(((JSONArray) ok(page.request("listAudioRoutes", null))).getJSONObject(1).getBoolean("selected"));
        assertEquals(0.3, ((Number) ok(page.request("getVolumeCap", null))).doubleValue(), 1e-6);
        assertEquals(true, ok(page.request("setVolumeCap", params("value", 1))));
        assertEquals(0.3, ((Number) ok(page.request("getVolumeCap", null))).doubleValue(), 1e-6);
        // An unknown route id is not an error: the request succeeds with the result false.
        assertEquals(false, ok(page.request("setAudioRoute", params("id", "no-such-route"))));
    }

    @Test
    public void shareOpensAChooserWithTextAndUrl() throws Exception {
        open();
        // The share is wrapped in a chooser; its SEND intent joins text and URL with a newline and
        // carries the title as the subject.
        assertEquals(true, ok(page.request("share",
                params("title", "Invite", "text", "Join me", "url", "https://webapp.example/x"))));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join me\nhttps://webapp.example/x", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void pushRegistrationReachesTheServerAndBadContactsAreIgnored() throws Exception {
        open(Manifest.permission.POST_NOTIFICATIONS);
        // With notifications permitted, the registration reports its provider, the permission, a
        // token and an id that later server requests must carry.
        JSONObject registration = (JSONObject) ok(page.request("getPushRegistration", null));
        assertEquals("fcm", registration.getString("provider"));
        assertTrue(registration.getBoolean("permission"));
        assertTrue(registration.getString("token").startsWith("stand-in-"));
        String id = registration.getString("id");

        // Counting requests already received makes index before the first request this
        // registration causes.
        int before = PageHarness.SERVER.received().size();
        assertEquals(true, ok(page.request("registerContactPush",
                params("contact", CONTACT, "capability", CAPABILITY, "name", "Ana"))));
        // Server requests go out on a network thread, so the test polls instead of idling the
        // looper.
        PageHarness.waitFor(() -> PageHarness.SERVER.received().size() > before);
        AppServer.Received put = PageHarness.SERVER.received().get(before);
        assertEquals("PUT", put.method());
        assertEquals("/api/contact/" + CONTACT + "/push", put.path());
        assertEquals("Bearer " + CAPABILITY, put.authorization());
        JSONObject body = new JSONObject(put.body());
        assertEquals(id, body.getString("id"));
        assertEquals("fcm", body.getString("provider"));
        assertEquals(registration.getString("token"), body.getString("token"));

        // A contact id outside the pattern and a short capability are dropped before the network:
        // the next request the server sees is the DELETE (one network thread, in order).
        assertEquals(true, ok(page.request("registerContactPush",
                params("contact", "bad/id", "capability", CAPABILITY))));
        assertEquals(true, ok(page.request("unregisterContactPush",
                params("contact", CONTACT, "capability", "short"))));
        assertEquals(true, ok(page.request("unregisterContactPush",
                params("contact", CONTACT, "capability", CAPABILITY))));
        PageHarness.waitFor(() -> PageHarness.SERVER.received().size() > before + 1);
        AppServer.Received delete = PageHarness.SERVER.received().get(before + 1);
        assertEquals("DELETE", delete.method());
        assertEquals("/api/contact/" + CONTACT + "/push", delete.path());
        assertEquals("Bearer " + CAPABILITY, delete.authorization());
        assertEquals(id, new JSONObject(delete.body()).getString("id"));
        // After the DELETE the server holds no registration for the contact.
        assertFalse(PageHarness.SERVER.registrations().containsKey(CONTACT));

        // Unregistered before the token lookup answers: the late PUT does not follow the DELETE
        // (the DELETE of another contact, sent last, shows the network thread has run).
        page.pagePort.postMessage(new WebMessage(page.envelope(900, "registerContactPush",
                params("contact", CONTACT, "capability", CAPABILITY)).toString()));
        page.pagePort.postMessage(new WebMessage(page.envelope(901, "unregisterContactPush",
                params("contact", CONTACT, "capability", CAPABILITY)).toString()));
        assertEquals(true, ok(page.reply(901)));
        // This DELETE is sent after any late PUT for CONTACT would have been; once the server has
        // it, the absence of CONTACT's registration is final.
        String other = "contact_fedcba9876543210";
        assertEquals(true, ok(page.request("unregisterContactPush",
                params("contact", other, "capability", CAPABILITY))));
        PageHarness.waitFor(() -> PageHarness.SERVER.received().stream()
                .anyMatch(r -> r.path().equals("/api/contact/" + other + "/push")));
        assertFalse(PageHarness.SERVER.registrations().containsKey(CONTACT));
    }

    @Test
    public void notificationPermissionPromptsAndReportsTheChange() throws Exception {
        open();
        // The permission is denied after the page opens. The request therefore replies at once
        // with permission false and an empty token, and prompts only for notifications.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject registration = (JSONObject) ok(page.request("requestNotificationPermission", null));
        assertFalse(registration.getBoolean("permission"));
        assertEquals("", registration.getString("token"));
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions));
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // Granting the prompt sends push-registration-changed with the new permission.
        JSONObject changed = page.event("push-registration-changed");
        assertTrue(changed.getJSONObject("payload").getBoolean("permission"));
    }

    @Test
    public void incomingCallShowsWhileHiddenAndADismissedInviteStaysHidden() throws Exception {
        open(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject call = params("contact", CONTACT, "invitation", INVITE, "action", "", "title", "Ana");
        // Discards the services started while opening, so later checks see only the notification
        // service.
        startedServices();
        // The page is hidden first; showIncomingCall starts exactly one notification service then.
        page.controller.pause().stop();
        assertEquals(true, ok(page.request("showIncomingCall", call)));
        assertEquals(List.of(IncomingCallNotificationService.class.getName()), startedServices());
        assertEquals(true, ok(page.request("dismissIncomingCall",
                params("contact", CONTACT, "invitation", INVITE))));
        // Once dismissed, the same invitation starts nothing when shown again.
        assertEquals(true, ok(page.request("showIncomingCall", call)));
        assertEquals(List.of(), startedServices());
        // An invitation id outside the pattern shows nothing.
        assertEquals(true, ok(page.request("showIncomingCall",
                params("contact", CONTACT, "invitation", "x", "action", "", "title", ""))));
        assertEquals(List.of(), startedServices());
    }

    @Test
    public void unlockDismissesTheKeyguardOnlyForThePendingAnswer() throws Exception {
        // The activity is launched with an answer intent naming CONTACT and INVITE; the page is
        // loaded and bound by hand after launching.
        page = PageHarness.launch(new Intent(AegisFirebaseMessagingService.ACTION_ANSWER)
                .setClassName(app, AegisFirebaseMessagingService.INCOMING_ENTRY)
                .putExtra(AegisFirebaseMessagingService.EXTRA_CONTACT, CONTACT)
                .putExtra(AegisFirebaseMessagingService.EXTRA_INVITATION, INVITE));
        page.load();
        page.bind(1);
        JSONObject answer = params("contact", CONTACT, "id", INVITE);
        // With the keyguard unlocked, the request succeeds at once.
        assertEquals("not locked: nothing to dismiss", true, ok(page.request("unlockIncomingAnswer", answer)));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Locked, an answer for an id other than the pending one is refused with false.
        assertEquals(false, ok(page.request("unlockIncomingAnswer", params("contact", CONTACT, "id", "other_0123456789abcdef"))));
        // The matching answer stays pending while locked, and a second attempt meanwhile is
        // refused.
        int unlock = page.send("unlockIncomingAnswer", answer);
        assertEquals("one unlock at a time", false, ok(page.request("unlockIncomingAnswer", answer)));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        // Once the keyguard reports unlocked, the pending request is answered true.
        assertEquals(true, ok(page.reply(unlock)));
    }

    @Test
    public void mediaPermissionsPromptGrantDenyAndPending() throws Exception {
        open();
        // The first request prompts for camera, microphone and Bluetooth connect, in that order,
        // and stays pending until the prompt is answered.
        int first = page.send("requestMediaPermissions", null);
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT),
                List.of(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions));
        // A second request while the prompt is open fails with native-error.
        assertEquals("native-error", error(page.request("requestMediaPermissions", null)));
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("media-permission-denied", error(page.reply(first)));

        int second = page.send("requestMediaPermissions", null);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // After a grant the pending request succeeds and audio switches to communication mode; a
        // request made after the grant succeeds right away.
        assertEquals(true, ok(page.reply(second)));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, app.getSystemService(AudioManager.class).getMode());
        assertEquals(true, ok(page.request("requestMediaPermissions", null)));
    }

    /** The document a create-document picker hands back: a file in the cache dir. */
    public static class Documents extends ContentProvider {
        /**
         * The file under the cache directory named by the URI's last segment; the provider and the
         * assertions share it.
         */
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file is opened with the mode the caller asked for, parsed from its string form.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Reports one row deleted when the file was removed, zero otherwise.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return file(uri).delete() ? 1 : 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Answers the create-document picker that saveFile started with the given URI, then returns
     * the session from saveFile's reply.
     */
    private String pickDocument(int request, Uri uri) throws Exception {
        Intent picker = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return ((JSONObject) ok(page.reply(request))).getString("session");
    }

    @Test
    public void fileSaveWritesTheDocumentAndChecksSessionAndSize() throws Exception {
        // The provider is registered under the authority the document URIs use.
        Robolectric.buildContentProvider(Documents.class).create("work.unjargon.aegis.test.documents");
        open();
        Uri uri = Uri.parse("content://work.unjargon.aegis.test.documents/saved.txt");
        // A negative size is refused before any picker opens.
        assertEquals("file-save-size", error(page.request("saveFile", params("name", "a", "size", -1))));

        // The declared size of 5 bounds what the session may write.
        String session = pickDocument(page.send("saveFile",
                params("name", "saved.txt", "mime", "text/plain", "size", 5)), uri);
        String hello = Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // A chunk for an unknown session fails with file-save-write.
        assertEquals("file-save-write", error(page.request("saveFileChunk", params("session", "other", "data", hello))));
        // Six bytes exceed the declared 5, so the chunk is refused. The incomplete finish that
        // follows shows nothing was written, since five more bytes then fit exactly.
        assertEquals("file-save-overflow", error(page.request("saveFileChunk",
                params("session", session, "data", Base64.encodeToString(new byte[6], Base64.NO_WRAP)))));
        assertEquals("file-save-incomplete", error(page.request("finishSaveFile", params("session", session))));
        assertEquals(true, ok(page.request("saveFileChunk", params("session", session, "data", hello))));
        // Finishing an unknown session uses a different code, file-save-session.
        assertEquals("file-save-session", error(page.request("finishSaveFile", params("session", "other"))));
        assertEquals(true, ok(page.request("finishSaveFile", params("session", session))));
        // The document holds exactly the five bytes written.
        assertEquals("hello", new String(Files.readAllBytes(Documents.file(uri).toPath()), StandardCharsets.UTF_8));

        Uri second = Uri.parse("content://work.unjargon.aegis.test.documents/dropped.bin");
        session = pickDocument(page.send("saveFile", params("name", "dropped.bin", "size", 3)), second);
        // The document already exists once picked, before any chunk is written.
        assertTrue(Documents.file(second).exists());
        assertEquals("native-error", error(page.request("cancelSaveFile", params("session", "other"))));
        // Cancelling an unknown session fails; cancelling the real one deletes the document, which
        // the test polls for since the deletion is not immediate.
        assertEquals(true, ok(page.request("cancelSaveFile", params("session", session))));
        PageHarness.waitFor(() -> !Documents.file(second).exists());
    }

    private static CameraCharacteristics camera(int facing, Range<Float> zoom) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Every camera reports its capabilities (the framework asserts on them).
        shadowOf(camera).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // The lens facing is set on every camera, and a zoom range only when one is given.
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
        if (zoom != null) shadowOf(camera).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, zoom);
        return camera;
    }

    @Test
    public void cameraLensesListTheCameraManagersCameras() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Cameras are added before the page opens. The back camera reports facing environment with
        // zoom from 0.6 to 10, and the front camera, with no zoom range, reports facing user.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, new Range<>(0.6f, 10f)));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, null));
        open();
        JSONArray lenses = (JSONArray) ok(page.request("listCameraLenses", null));
        assertEquals(2, lenses.length());
        JSONObject first = lenses.getJSONObject(0);
        assertEquals("0", first.getString("id"));
        assertEquals("environment", first.getString("facing"));
        assertEquals(0.6, first.getDouble("minimumZoom"), 1e-6);
        assertEquals(10, first.getDouble("maximumZoom"), 1e-6);
        assertEquals("user", lenses.getJSONObject(1).getString("facing"));
    }
}
