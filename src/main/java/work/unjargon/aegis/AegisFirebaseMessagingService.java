/*
 * Receives push messages and turns them into incoming-call surfaces, and answers reachability
 * probes. A call_invite goes through showIncomingCall, which chooses among doing nothing, a system
 * notification, an overlay, or reporting the call as unavailable. A call_cancel records a
 * timestamp in the aegis-invitation-retirement preferences and dismisses what is shown;
 * showIncomingCall checks that store so a cancel that arrives first suppresses its invite for 120
 * s. The tag, id and extra helpers are shared by the posting and cancelling paths and by the
 * window that opens on tap.
 */
package work.unjargon.aegis;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.regex.Pattern;

public final class AegisFirebaseMessagingService extends FirebaseMessagingService {
    static final String ACTION_OPEN = "com.aegis.wrapper.action.OPEN_INCOMING_CALL";
    static final String ACTION_ANSWER = "com.aegis.wrapper.action.ANSWER_INCOMING_CALL";
    /**
     * Class name that answer and open intents must target; the intent checks below compare
     * component class names against it.
     */
    static final String INCOMING_ENTRY = "work.unjargon.aegis.IncomingCallEntry";
    static final String EXTRA_CONTACT = "com.aegis.wrapper.extra.INCOMING_CONTACT";
    static final String EXTRA_INVITATION = "com.aegis.wrapper.extra.INCOMING_INVITATION";
    static final String EXTRA_NOTIFICATION_ID = "com.aegis.wrapper.extra.INCOMING_NOTIFICATION_ID";
    static final String EXTRA_REGISTRATION = "com.aegis.wrapper.extra.INCOMING_REGISTRATION";
    static final String EXTRA_ACTION_TOKEN = "com.aegis.wrapper.extra.INCOMING_ACTION_TOKEN";
    /**
     * Channel id for incoming calls; ensureIncomingCallChannel creates it and
     * nativeIncomingNotificationsAvailable requires it to exist.
     */
    private static final String CHANNEL = "aegis_incoming_calls_heartbeat";
    /**
     * Every contact, invitation and probe must match this before use. Because '/' is excluded, the
     * "contact/invitation" form used in preference keys, tags and URIs splits without ambiguity.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z0-9_-]{20,80}$");

    @Override
    public void onNewToken(String token) {
        NativePushRegistry.save(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String contact = data.get("contact");
        // A valid contact is required for every message type, including probes, so this check
        // comes before the type dispatch.
        if (contact == null || !IDENTIFIER.matcher(contact).matches()) return;
        // A probe is answered only when the app is not in the foreground and the probe id is
        // valid. It always returns here so that a probe never reaches the invite handling.
        if ("call_probe".equals(data.get("type"))) {
            Log.i("AegisIncoming", "Reachability push received");
            String probe = data.get("probe");
            if (!MainActivity.isForegroundInteractive() && probe != null
                    && IDENTIFIER.matcher(probe).matches()) {
                IncomingCallActionReceiver.reportProbe(
                        this, contact, probe, data.get("action"),
                        canPresentIncomingCall(this) ? "ready" : "unavailable"
                );
            }
            return;
        }
        String invitation = data.get("invite");
        // Both cancel and invite need a valid invitation id; any other type is dropped at the next
        // check.
        if (invitation == null || !IDENTIFIER.matcher(invitation).matches()) return;
        if ("call_cancel".equals(data.get("type"))) {
            cancelIncomingCall(this, contact, invitation);
            return;
        }
        if (!"call_invite".equals(data.get("type"))) return;
        Log.i("AegisIncoming", "Invitation push received");
        showIncomingCall(this, contact, invitation, data.get("action"), data.get("title"));
    }

    /**
     * Accepts two intent shapes: the EXTRA_ keys this class writes itself, or raw push keys
     * (contact, invite, type). Raw keys are copied into the EXTRA_ keys, so this mutates the
     * intent, and the incoming* getters then work on both shapes. If EXTRA_CONTACT is present, the
     * raw keys are never consulted, even when its invitation is missing.
     */
    static boolean normalizeIncomingIntent(Intent intent) {
        if (intent == null) return false;
        // An answer action is rejected unless it targets the incoming entry class.
        if (ACTION_ANSWER.equals(intent.getAction())
                && (intent.getComponent() == null
                || !INCOMING_ENTRY.equals(intent.getComponent().getClassName()))) return false;
        String contact = intent.getStringExtra(EXTRA_CONTACT);
        String invitation = intent.getStringExtra(EXTRA_INVITATION);
        if (contact != null) {
            return invitation != null && IDENTIFIER.matcher(contact).matches()
                    && IDENTIFIER.matcher(invitation).matches();
        }
        contact = intent.getStringExtra("contact");
        invitation = intent.getStringExtra("invite");
        if (!"call_invite".equals(intent.getStringExtra("type"))
                || contact == null || invitation == null
                || !IDENTIFIER.matcher(contact).matches()
                || !IDENTIFIER.matcher(invitation).matches()) return false;
        intent.putExtra(EXTRA_CONTACT, contact);
        intent.putExtra(EXTRA_INVITATION, invitation);
        return true;
    }

    /**
     * Stricter than normalizeIncomingIntent: besides valid ids, the action must be open or answer,
     * and the component must be the incoming entry class.
     */
    static boolean authorizedIncomingWindowIntent(Intent intent) {
        if (!normalizeIncomingIntent(intent)) return false;
        String action = intent.getAction();
        return (ACTION_OPEN.equals(action) || ACTION_ANSWER.equals(action)) &&
                intent.getComponent() != null &&
                INCOMING_ENTRY.equals(intent.getComponent().getClassName());
    }

    static String incomingContact(Intent intent) {
        // Returns "" instead of null when the extra is missing or fails the pattern, so callers
        // test with isEmpty.
        String value = intent == null ? null : intent.getStringExtra(EXTRA_CONTACT);
        return value != null && IDENTIFIER.matcher(value).matches() ? value : "";
    }

    static String incomingInvitation(Intent intent) {
        String value = intent == null ? null : intent.getStringExtra(EXTRA_INVITATION);
        return value != null && IDENTIFIER.matcher(value).matches() ? value : "";
    }

    /**
     * Creates or refreshes the high-importance ringtone channel. It is called from both
     * showIncomingCall and postIncomingCall.
     */
    static void ensureIncomingCallChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Incoming Aegis calls", NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alerts for incoming private calls");
        channel.enableVibration(true);
        channel.setVibrationPattern(InviteVibration.HEARTBEAT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        // The user's importance, vibration, sound and lock-screen settings are copied from the
        // aegis_incoming_calls channel only when the new channel does not exist yet. Android keeps
        // an existing channel's user-facing settings when it is created again.
        NotificationChannel previous = manager.getNotificationChannel("aegis_incoming_calls");
        if (previous != null && manager.getNotificationChannel(CHANNEL) == null) {
            channel.setImportance(previous.getImportance());
            channel.enableVibration(previous.shouldVibrate());
            channel.setSound(previous.getSound(), previous.getAudioAttributes());
            channel.setLockscreenVisibility(previous.getLockscreenVisibility());
        }
        manager.createNotificationChannel(channel);
    }

    /** Shows the incoming call as a notification, or as an overlay when that is not possible. */
    static synchronized void showIncomingCall(
            Context context, String contact, String invitation, String actionToken, String title
    ) {
        // Null or malformed ids and a foreground interactive app end here silently, with no report
        // back.
        if (context == null || contact == null || invitation == null) return;
        if (!IDENTIFIER.matcher(contact).matches() ||
                !IDENTIFIER.matcher(invitation).matches()) return;
        if (MainActivity.isForegroundInteractive()) return;
        try {
            ensureIncomingCallChannel(context);
        } catch (RuntimeException ignored) {
            // Channel setup failures are ignored; the availability checks below pick the path.
        }
        // Cancelled within the last 120 s: drop the invite without reporting.
        if (invitationCancelled(context, contact, invitation)) return;
        // Do Not Disturb is reported with reason "dnd" rather than shown.
        if (incomingCallBlockedByDnd(context)) {
            IncomingCallActionReceiver.reportUnavailable(context, contact, invitation, actionToken, "dnd");
            return;
        }
        boolean nativeAvailable;
        try {
            nativeAvailable = nativeIncomingNotificationsAvailable(context);
        } catch (RuntimeException ignored) {
            nativeAvailable = false;
        }
        // postIncomingCall returning false, or throwing, falls through to the overlay.
        if (nativeAvailable) {
            try {
                if (postIncomingCall(context, contact, invitation, actionToken, title)) return;
            } catch (RuntimeException ignored) {
                // Fall through to the overlay path.
            }
        }
        if (Settings.canDrawOverlays(context)) {
            IncomingCallOverlayService.show(context, contact, invitation, actionToken, title);
            return;
        }
        IncomingCallActionReceiver.reportUnavailable(
                context, contact, invitation, actionToken, "unavailable"
        );
    }

    @SuppressWarnings("deprecation")
    private static boolean postIncomingCall(
            Context context, String contact, String invitation, String actionToken, String title
    ) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // A duplicate is either a tagged notification with id 0, as posted below, or one that
        // IncomingCallNotificationService recognizes. It is reported as presented again and
        // returns true so no overlay is added.
        String tag = notificationTag(contact, invitation);
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if ((active.getId() == 0 && tag.equals(active.getTag())) ||
                    IncomingCallNotificationService.matches(active, contact, invitation)) {
                IncomingCallActionReceiver.reportPresented(
                        context, contact, invitation, actionToken
                );
                Log.i("AegisIncoming", "System invitation already visible; duplicate skipped");
                return true;
            }
        }
        ensureIncomingCallChannel(context);

        // One id per contact. The data URI carries both ids, so each invitation gets its own
        // PendingIntent even when two invitations share a request code. FLAG_UPDATE_CURRENT
        // replaces extras on a matching one.
        int notificationId = notificationId(contact);
        Intent open = new Intent()
                .setClassName(context, INCOMING_ENTRY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setAction(ACTION_OPEN)
                .setData(Uri.parse("aegis-invitation://call/" + contact + "/" + invitation))
                .putExtra(EXTRA_CONTACT, contact)
                .putExtra(EXTRA_INVITATION, invitation)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent content = PendingIntent.getActivity(
                context, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Offset request code keeps the answer PendingIntent separate from the content one.
        PendingIntent answer = PendingIntent.getActivity(
                context, notificationId + 10000,
                new Intent(open).setAction(ACTION_ANSWER),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent decline = PendingIntent.getBroadcast(
                context, notificationId,
                new Intent(context, IncomingCallActionReceiver.class)
                        .setAction(IncomingCallActionReceiver.ACTION_DECLINE)
                        .setData(Uri.parse("aegis-invitation://call/" + contact + "/" + invitation))
                        .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                        .putExtra(EXTRA_CONTACT, contact)
                        .putExtra(EXTRA_INVITATION, invitation)
                        .putExtra(EXTRA_ACTION_TOKEN, actionToken == null ? "" : actionToken),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // caller is used only by the service path below. A known contact name gives "Aegis -
        // name"; otherwise the push title is cut to 60 characters, or a generic text is used when
        // the title is null or blank.
        String name = NativePushRegistry.contactName(context, contact);
        String caller;
        if (name.isEmpty()) {
            caller = title == null || title.isBlank()
                    ? "Incoming Aegis call"
                    : title.substring(0, Math.min(60, title.length()));
        } else {
            caller = "Aegis - " + name;
        }

        // The private version shows the contact name, which may be empty. The public version built
        // below has no text, so the lock screen shows only the actions. The notification removes
        // itself after 40 s or when tapped.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("Aegis")
                .setContentText(name)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setTimeoutAfter(40000L)
                .setContentIntent(content);
        builder.setVibrate(InviteVibration.HEARTBEAT)
                .addAction(new Notification.Action.Builder(
                        R.drawable.ic_hangup, "Decline", decline).build())
                .addAction(new Notification.Action.Builder(
                        R.drawable.ic_launcher_monochrome, "Answer", answer).build());
        Notification publicNotification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("Aegis")
                .setContentText("")
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(
                        R.drawable.ic_hangup, "Decline", decline).build())
                .addAction(new Notification.Action.Builder(
                        R.drawable.ic_launcher_monochrome, "Answer", answer).build())
                .setContentIntent(content)
                .build();
        builder.setPublicVersion(publicNotification);
        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the ringtone until the notification is acted on or cancelled.
        notification.flags |= Notification.FLAG_INSISTENT;
        // On Android 12 and later, the call is first offered to IncomingCallNotificationService.
        // When it accepts, this method reports nothing itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                IncomingCallNotificationService.show(
                        context, contact, invitation, actionToken, notification, answer, decline, caller
                )) return true;
        // Posted with the per-invitation tag and fixed id 0; the duplicate check above and
        // cancelIncomingCall both look it up by this pair.
        manager.notify(tag, 0, notification);
        IncomingCallActionReceiver.reportPresented(
                context, contact, invitation, actionToken
        );
        Log.i("AegisIncoming", "System invitation posted; lock-screen notification, no full screen");
        return true;
    }

    private static boolean nativeIncomingNotificationsAvailable(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) return false;
        // If channel creation failed earlier, the channel is missing and this returns false, which
        // sends showIncomingCall to the overlay.
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel != null &&
                channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Whether an incoming call could currently be shown to the user. */
    static boolean canPresentIncomingCall(Context context) {
        // Adds an active-call check to the tests showIncomingCall uses, so a probe reports
        // unavailable during a call.
        if (context == null || MainActivity.isCallActive() ||
                incomingCallBlockedByDnd(context)) return false;
        try {
            return nativeIncomingNotificationsAvailable(context) ||
                    Settings.canDrawOverlays(context);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean incomingCallBlockedByDnd(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        int filter = manager.getCurrentInterruptionFilter();
        // Only the ALL filter, or an unknown one, lets a call through.
        return filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
                || filter == NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    static int notificationId(String contact) {
        // Gives a value from 100000 to 900099999 that is never negative. For example, hashCode -5
        // becomes floorMod 899999995 and then 900099995; a null contact gives 100000. Different
        // contacts can collide.
        return 100000 + Math.floorMod(contact == null ? 0 : contact.hashCode(), 900000000);
    }

    static String notificationTag(String contact, String invitation) {
        return "aegis-call-" + contact + "/" + invitation;
    }

    static boolean invitationCancelled(Context context, String contact, String invitation) {
        SharedPreferences preferences = context.getSharedPreferences(
                "aegis-invitation-retirement", Context.MODE_PRIVATE
        );
        long cancelledAt = preferences.getLong(contact + "/" + invitation, 0L);
        // A missing key reads as 0 and means not cancelled. A timestamp within the last 120 000 ms
        // counts as cancelled, as does one in the future after a clock change, since the
        // difference is negative.
        return cancelledAt > 0L &&
                System.currentTimeMillis() - cancelledAt < 120_000L;
    }

    /**
     * Synchronized on the class like showIncomingCall, so an invite and its cancel for the same
     * ids do not interleave.
     */
    static synchronized void cancelIncomingCall(
            Context context, String contact, String invitation
    ) {
        if (contact == null || invitation == null ||
                !IDENTIFIER.matcher(invitation).matches()) return;
        SharedPreferences preferences = context.getSharedPreferences(
                "aegis-invitation-retirement", Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        long now = System.currentTimeMillis();
        // Prunes non-Long entries and entries 120 s or older, so the store holds only live
        // retirements. commit writes synchronously before any surface is dismissed.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Long) ||
                    now - (Long) entry.getValue() >= 120_000L) editor.remove(entry.getKey());
        }
        editor.putLong(contact + "/" + invitation, now).commit();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || contact == null || invitation == null ||
                !IDENTIFIER.matcher(invitation).matches()) return;
        // Dismisses all three surfaces an invite may have produced: the service notification, the
        // tagged system notification and the overlay.
        IncomingCallNotificationService.dismiss(contact, invitation);
        manager.cancel(notificationTag(contact, invitation), 0);
        IncomingCallOverlayService.dismiss(context, contact, invitation);
    }

    /** Removes every visible incoming-call surface. */
    static void cancelVisibleIncomingSurfaces(Context context) {
        // Empty ids are passed to both services' dismiss methods.
        IncomingCallNotificationService.dismiss("", "");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        try {
            if (manager != null) {
                for (StatusBarNotification active : manager.getActiveNotifications()) {
                    String tag = active.getTag();
                    int id = active.getId();
                    // && binds tighter than ||, so a notification is ours when its tag has the
                    // aegis-call- prefix or its id is in 7400–7899. Each is cancelled by its own
                    // tag and id pair.
                    boolean ours = tag != null && tag.startsWith("aegis-call-")
                            || id >= 7400 && id < 7900;
                    if (ours) manager.cancel(tag, id);
                }
            }
        } catch (RuntimeException ignored) {
            // Overlay cancellation below must still run if notification access fails.
        }
        IncomingCallOverlayService.dismiss(context, "", "");
    }

    /**
     * Prefers the EXTRA_ keys, then falls back to the raw push keys. With a valid contact it
     * defers to cancelIncomingCall, which does nothing when the invitation is missing or invalid.
     * Otherwise it cancels the untagged notification with the id from EXTRA_NOTIFICATION_ID.
     */
    static void cancelFromIntent(Context context, Intent intent) {
        if (intent == null) return;
        String contact = intent.getStringExtra(EXTRA_CONTACT);
        if (contact == null) contact = intent.getStringExtra("contact");
        if (contact != null && IDENTIFIER.matcher(contact).matches()) {
            String invitation = intent.getStringExtra(EXTRA_INVITATION);
            if (invitation == null) invitation = intent.getStringExtra("invite");
            cancelIncomingCall(context, contact, invitation);
            return;
        }
        int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (id >= 0 && manager != null) manager.cancel(id);
    }
}
