/*
 * Draws an incoming call as an overlay window at the top of the screen, with Decline and Answer
 * buttons and a body that opens the call when tapped. show starts the service with the call's ids,
 * token and title. onStartCommand replaces any shown window, records the call in static state
 * under the class lock, acks it as presented and schedules dismissal. A failed start, or a window
 * that cannot be added, is acked as unavailable. dismiss and onDestroy use the same state, so only
 * the named call, or any call for empty ids, is removed.
 */
package work.unjargon.aegis;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows an incoming call in a window over other apps when no notification can be posted. One call
 * at a time: a newer call replaces the shown one. The window goes away after 40 seconds, on
 * dismiss, or when the user picks Open, Answer or Decline.
 */
public final class IncomingCallOverlayService extends Service {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static IncomingCallOverlayService running;
    /**
     * Key of the shown call as contact/invitation; empty when none.
     */
    private static String shown = "";
    /**
     * Non-null while this instance has a window added.
     */
    private View view;

    static void show(Context context, String contact, String invitation, String actionToken, String title) {
        try {
            // startService can throw, for example when services may not be started from the
            // background, and the call is then acked as unavailable.
            context.startService(new Intent(context, IncomingCallOverlayService.class)
                    .putExtra(AegisFirebaseMessagingService.EXTRA_CONTACT, contact)
                    .putExtra(AegisFirebaseMessagingService.EXTRA_INVITATION, invitation)
                    .putExtra(AegisFirebaseMessagingService.EXTRA_ACTION_TOKEN, actionToken)
                    .putExtra("title", title));
        } catch (RuntimeException ignored) {
            IncomingCallActionReceiver.reportUnavailable(
                    context, contact, invitation, actionToken, "unavailable");
        }
    }

    /** Empty ids dismiss whatever call is shown. */
    static synchronized void dismiss(Context context, String contact, String invitation) {
        // Empty ids match any shown call, and other ids match only the shown key.
        if (running == null || !(contact.isEmpty() && invitation.isEmpty()
                || shown.equals(contact + "/" + invitation))) return;
        IncomingCallOverlayService service = running;
        running = null;
        shown = "";
        // The state is cleared under the lock; the window is removed and the service stopped
        // later, on the main thread.
        MAIN.post(service::close);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String contact = AegisFirebaseMessagingService.incomingContact(intent);
        String invitation = AegisFirebaseMessagingService.incomingInvitation(intent);
        // An empty id or a cancelled call stops the service only when no window is shown, so a bad
        // start cannot take down a call already on screen.
        if (contact.isEmpty() || invitation.isEmpty()
                || AegisFirebaseMessagingService.invitationCancelled(this, contact, invitation)) {
            if (view == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        String actionToken = intent.getStringExtra(AegisFirebaseMessagingService.EXTRA_ACTION_TOKEN);
        // The previous window, if any, is removed before the new one is built, and its call is
        // then no longer shown.
        removeView();
        View call = callView(contact, invitation, actionToken, intent.getStringExtra("title"));
        // Full width and content height; not focusable, so key input keeps going to the app
        // underneath.
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        parameters.gravity = Gravity.TOP;
        try {
            // A missing overlay permission takes the same path as a failed addView: the call is
            // acked unavailable and the start is stopped.
            if (!Settings.canDrawOverlays(this)) throw new IllegalStateException("overlay");
            getSystemService(WindowManager.class).addView(call, parameters);
        } catch (RuntimeException ignored) {
            IncomingCallActionReceiver.reportUnavailable(
                    this, contact, invitation, actionToken, "unavailable");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        view = call;
        synchronized (IncomingCallOverlayService.class) {
            running = this;
            shown = contact + "/" + invitation;
        }
        IncomingCallActionReceiver.reportPresented(this, contact, invitation, actionToken);
        // The timer is not cancelled. When it runs a newer call may be shown, and then the dismiss
        // does nothing.
        MAIN.postDelayed(() -> dismiss(this, contact, invitation), 40_000L);
        return START_NOT_STICKY;
    }

    private View callView(String contact, String invitation, String actionToken, String title) {
        // The label is the stored contact name, else the push title cut to 60 characters, else a
        // generic text, as on the notification.
        String name = NativePushRegistry.contactName(this, contact);
        if (name.isEmpty()) {
            // A title of 80 characters keeps its first 60.
            name = title == null || title.isBlank()
                    ? "Incoming Aegis call" : title.substring(0, Math.min(60, title.length()));
        }
        // 16 dp in pixels; at density 2.0 this is 32.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.rgb(24, 28, 32));
        TextView label = new TextView(this);
        label.setText(name);
        label.setTextColor(Color.WHITE);
        label.setTextSize(18);
        layout.addView(label);
        LinearLayout buttons = new LinearLayout(this);
        Button decline = new Button(this);
        decline.setText("Decline");
        Button answer = new Button(this);
        answer.setText("Answer");
        // A width of 0 with weight 1 gives each button half of the row.
        buttons.addView(decline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(answer, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(buttons);
        // A tap on the window outside the buttons opens the call without answering it.
        layout.setOnClickListener(v -> open(AegisFirebaseMessagingService.ACTION_OPEN, contact, invitation));
        answer.setOnClickListener(v -> open(AegisFirebaseMessagingService.ACTION_ANSWER, contact, invitation));
        // Decline goes through the same receiver as the notification's Decline action.
        decline.setOnClickListener(v -> sendBroadcast(new Intent(this, IncomingCallActionReceiver.class)
                .setAction(IncomingCallActionReceiver.ACTION_DECLINE)
                .putExtra(AegisFirebaseMessagingService.EXTRA_CONTACT, contact)
                .putExtra(AegisFirebaseMessagingService.EXTRA_INVITATION, invitation)
                .putExtra(AegisFirebaseMessagingService.EXTRA_ACTION_TOKEN, actionToken == null ? "" : actionToken)));
        return layout;
    }

    private void open(String action, String contact, String invitation) {
        // The same launch as the notification's content and Answer intents.
        startActivity(new Intent()
                .setClassName(this, AegisFirebaseMessagingService.INCOMING_ENTRY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setAction(action)
                .setData(Uri.parse("aegis-invitation://call/" + contact + "/" + invitation))
                .putExtra(AegisFirebaseMessagingService.EXTRA_CONTACT, contact)
                .putExtra(AegisFirebaseMessagingService.EXTRA_INVITATION, invitation)
                .putExtra(AegisFirebaseMessagingService.EXTRA_NOTIFICATION_ID,
                        AegisFirebaseMessagingService.notificationId(contact)));
        dismiss(this, contact, invitation);
    }

    private void removeView() {
        if (view != null) getSystemService(WindowManager.class).removeView(view);
        // Cleared even when nothing was added, so repeated calls do nothing.
        view = null;
    }

    private void close() {
        removeView();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        synchronized (IncomingCallOverlayService.class) {
            // Only this instance's own entry is cleared, since a dismiss may already have cleared
            // it.
            if (running == this) {
                running = null;
                shown = "";
            }
        }
        removeView();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
