/*
 * Turns a prepared notification into a call-style foreground notification. show builds it with the
 * call ids in its extras and starts this service with it. onStartCommand puts it in the
 * foreground, records the shown call in static state under the class lock, acks it as presented
 * and schedules its dismissal. dismiss, matches and onDestroy read the same state and ids, so they
 * remove only the call they name.
 */
package work.unjargon.aegis;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

/**
 * From Android 12, shows an incoming call as a call-style notification of this foreground service.
 * One call at a time: a newer call replaces the shown one. The call goes away after 40 seconds,
 * on dismiss, or when the service stops.
 */
public final class IncomingCallNotificationService extends Service {
    private static final int NOTIFICATION_ID = 7400;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static IncomingCallNotificationService running;
    /**
     * Key of the shown call as contact/invitation; empty when none.
     */
    private static String shown = "";

    /** Returns false when the service could not be started. */
    @SuppressWarnings("deprecation")
    static boolean show(
            Context context, String contact, String invitation, String actionToken,
            Notification notification, PendingIntent answer, PendingIntent decline, String caller
    ) {
        // The ids travel in the notification's extras so onStartCommand and matches can read them
        // back.
        Bundle ids = new Bundle();
        ids.putString(AegisFirebaseMessagingService.EXTRA_CONTACT, contact);
        ids.putString(AegisFirebaseMessagingService.EXTRA_INVITATION, invitation);
        // The call style brings its own Decline and Answer; the rest is taken from the notification.
        Notification call = new Notification.Builder(context, notification.getChannelId())
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(notification.publicVersion)
                .setContentIntent(notification.contentIntent)
                .setVibrate(notification.vibrate)
                .setStyle(Notification.CallStyle.forIncomingCall(
                        new Person.Builder().setName(caller).build(), decline, answer))
                .addExtras(ids)
                .build();
        // FLAG_INSISTENT makes the alert sound repeat until the notification is cancelled or the
        // shade is opened.
        call.flags |= Notification.FLAG_INSISTENT;
        try {
            context.startForegroundService(new Intent(context, IncomingCallNotificationService.class)
                    .putExtra("notification", call)
                    .putExtra(AegisFirebaseMessagingService.EXTRA_ACTION_TOKEN, actionToken));
            return true;
        } catch (RuntimeException ignored) {
            // A refused foreground start throws, and the caller gets false instead of the
            // exception.
            return false;
        }
    }

    static boolean matches(StatusBarNotification active, String contact, String invitation) {
        Bundle extras = active.getNotification().extras;
        return active.getId() == NOTIFICATION_ID
                && contact.equals(extras.getString(AegisFirebaseMessagingService.EXTRA_CONTACT))
                && invitation.equals(extras.getString(AegisFirebaseMessagingService.EXTRA_INVITATION));
    }

    /** Empty ids dismiss whatever call is shown. */
    static synchronized void dismiss(String contact, String invitation) {
        // Only a shown call is dismissed, and only when both ids are empty or they equal the shown
        // key. With "a/b" shown, dismiss("a", "b") removes it and dismiss("a", "c") does nothing.
        if (running == null || !(contact.isEmpty() && invitation.isEmpty()
                || shown.equals(contact + "/" + invitation))) return;
        running.stopForeground(STOP_FOREGROUND_REMOVE);
        running.stopSelf();
        // Cleared under the lock, so the later onDestroy finds running is no longer this instance
        // and leaves any newer state alone.
        running = null;
        shown = "";
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification call = intent == null ? null : intent.getParcelableExtra("notification");
        if (call == null) {
            // A restart with a null intent, or a start without a notification, only stops that
            // start id.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // startForeground is owed for every start, even for a call cancelled in the meantime.
        startForeground(NOTIFICATION_ID, call);
        String contact = call.extras.getString(AegisFirebaseMessagingService.EXTRA_CONTACT, "");
        String invitation = call.extras.getString(AegisFirebaseMessagingService.EXTRA_INVITATION, "");
        // Recorded before the cancel check so the dismiss below finds this call as shown.
        synchronized (IncomingCallNotificationService.class) {
            running = this;
            shown = contact + "/" + invitation;
        }
        // A call cancelled before it is presented is removed at once and never acked as presented.
        if (AegisFirebaseMessagingService.invitationCancelled(this, contact, invitation)) {
            dismiss(contact, invitation);
            return START_NOT_STICKY;
        }
        IncomingCallActionReceiver.reportPresented(this, contact, invitation,
                intent.getStringExtra(AegisFirebaseMessagingService.EXTRA_ACTION_TOKEN));
        // The timer is never cancelled. If a newer call has replaced this one by then, the key
        // differs and the dismiss does nothing.
        MAIN.postDelayed(() -> dismiss(contact, invitation), 40_000L);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (IncomingCallNotificationService.class) {
            // Only this instance's own entry is cleared.
            if (running == this) {
                running = null;
                shown = "";
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
