/*
 * Reports the device rotation that VideoOrientationPolicy computes from the last sensor reading,
 * the previous rotation and the system auto-rotate setting. The sensor and the settings observer
 * are registered and unregistered by tasks posted to the main handler. update() notifies the
 * listener only when the computed rotation differs from the stored one.
 */
package work.unjargon.aegis;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.OrientationEventListener;

import java.util.function.IntConsumer;

/**
 * Tracks the device rotation from the orientation sensor and the auto-rotate
 * setting and reports changes to the listener.
 */
final class NativeVideoOrientation {
    private volatile boolean closed;
    private volatile int rotation;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final IntConsumer listener;
    /**
     * Stays -1 until the first sensor callback and is passed to the policy as it is.
     */
    private int sensorDegrees = -1;
    private final OrientationEventListener sensor;
    private final ContentObserver setting;

    NativeVideoOrientation(Context context, IntConsumer listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        sensor = new OrientationEventListener(this.context) {
            @Override public void onOrientationChanged(int degrees) {
                if (!closed) {
                    sensorDegrees = degrees;
                    update();
                }
            }};
        setting = new ContentObserver(main) {
            @Override public void onChange(boolean changed) { update(); }};
        // Registration runs on the main thread, where close() also unregisters.
        main.post(() -> {
            // close() may run before this task. Checking closed here avoids registering after the
            // unregister task has already been posted.
            if (closed) return;
            this.context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                setting
            );
            if (sensor.canDetectOrientation()) sensor.enable();
            update();
        });
    }

    int rotation() { return rotation; }

    private void update() {
        if (closed) return;
        boolean autoRotate = Settings.System.getInt(
            context.getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION,
            0
        ) != 0;
        int next = VideoOrientationPolicy.deviceRotation(sensorDegrees, rotation, autoRotate);
        // rotation is volatile, so rotation() sees the latest value from any thread.
        if (next != rotation) {
            rotation = next;
            listener.accept(next);
        }
    }

    synchronized void close() {
        // closed is set at once so pending callbacks stop reporting, while the actual unregister
        // runs on the main thread.
        if (closed) return;
        closed = true;
        main.post(() -> {
            sensor.disable();
            context.getContentResolver().unregisterContentObserver(setting);
        });
    }
}
