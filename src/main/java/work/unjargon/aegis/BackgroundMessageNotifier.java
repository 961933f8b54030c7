/*
 * Posts or replaces a single message notification while MainActivity is not visible, and cancels
 * it by the same fixed id. Posting does nothing without a NotificationManager or, from API 33,
 * without the notification permission.
 */
package work.unjargon.aegis;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * One notification for new messages while the app is not visible. A newer message replaces it,
 * and MainActivity removes it when it starts.
 */
final class BackgroundMessageNotifier {
    private static final String CHANNEL = "aegis_messages";
    private static final int NOTIFICATION_ID = 7333;

    private BackgroundMessageNotifier() {
    }

    static void post(Context context, String preview) {
        // A visible app gets no notification, and the message is not kept for later.
        if (MainActivity.isVisible()) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) return;
        // Created on each post; creating a channel that already exists with the same id still
        // leaves one channel.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        // Trimmed, without control characters and cut to 120 characters; empty gives a generic text.
        String text = preview == null ? "" : preview.trim().replaceAll("[\\p{Cntrl}]", "");
        // For example "\n\n" becomes empty and shows "New message", and a 200-character preview
        // keeps its first 120.
        text = text.isEmpty() ? "New message" : text.substring(0, Math.min(120, text.length()));
        // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 33, and SINGLE_TOP
        // reuses MainActivity when it is already on top instead of stacking a copy.
        PendingIntent open = PendingIntent.getActivity(
                context, 33,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Private visibility keeps the preview off a secure lock screen.
        manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("Aegis")
                .setContentText(text)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }

    static void cancel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }
}
