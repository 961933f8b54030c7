package work.unjargon.aegis;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The incoming-call vibration. HEARTBEAT is in Android's [delay, on, off, on, ...] form and is
 * also the incoming-call channel's pattern. The page starts and stops it.
 */
final class InviteVibration {
    static final long[] HEARTBEAT = {0L, 140L, 120L, 140L, 900L};

    private InviteVibration() {
    }

    @SuppressWarnings("deprecation")
    static void set(Context context, boolean active) {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator == null) return;
        vibrator.cancel();
        if (!active) return;
        // The ringtone usage lets the system apply the user's ringer and vibration settings.
        vibrator.vibrate(VibrationEffect.createWaveform(HEARTBEAT, 0), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());
    }
}
