/*
 * Foreground service that runs while the screen is shared and shows a silent notification with a
 * stop action. start records the owner and starts the service. onStartCommand enters the
 * foreground, then reports readiness for a matching owner or stops itself if the owner was already
 * cleared. Static fields, read and written under the class lock, track the requested owner, a
 * pending start and whether the foreground was entered. This lets stop avoid stopping a service
 * that has not yet called startForeground.
 */
package work.unjargon.aegis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

public final class ScreenShareForegroundService extends Service {
	private static final String CHANNEL = "aegis_screen_share";
	private static final int NOTIFICATION_ID = 7332;
	/**
	 * Set by start. onDestroy clears it only when no owner is requested.
	 */
	private static boolean startPending;
	/**
	 * True from startForeground in onStartCommand until onDestroy.
	 */
	private static boolean foregroundEntered;
	/**
	 * Owner of the current share, or empty once a matching stop has cleared it.
	 */
	private static String requestedOwner = "";

	static synchronized void start(Context context, String owner) {
		requestedOwner = owner;
		startPending = true;
		context.startForegroundService(
			new Intent(context, ScreenShareForegroundService.class)
				.putExtra("owner", owner));
	}

	static synchronized void stop(Context context, String owner) {
		// An empty owner, or one that differs from the requested owner, is ignored, so a stop from
		// an earlier share does not end the current one.
		if (owner.isEmpty() || !owner.equals(requestedOwner)) return;
		requestedOwner = "";
		// A start still waiting for startForeground stops itself in onStartCommand.
		if (!startPending || foregroundEntered)
			context.stopService(new Intent(
				context, ScreenShareForegroundService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NotificationChannel channel = new NotificationChannel(
			CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW);
		channel.setDescription("Required by Android while screen sharing is active");
		channel.setSound(null, null);
		channel.enableVibration(false);
		channel.setShowBadge(false);
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing intent or a missing extra is treated as an empty owner.
		String owner = intent == null ? "" : intent.getStringExtra("owner");
		Notification notification = notification(owner == null ? "" : owner);
		// From Android 10 the media projection type is declared when entering the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(
				NOTIFICATION_ID, notification,
				ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
		synchronized (ScreenShareForegroundService.class) {
			foregroundEntered = true;
			// startForeground has already run in every case, as a service started with
			// startForegroundService must call it. An owner cleared in the meantime makes the
			// service stop itself, and a different owner leads to neither stopping nor a ready
			// report.
			if (requestedOwner.isEmpty()) {
				stopSelf(startId);
			} else if (requestedOwner.equals(owner)) {
				MainActivity.screenShareForegroundReady(owner);
			}
			return START_NOT_STICKY;
		}
	}

	private Notification notification(String owner) {
		PendingIntent open = PendingIntent.getActivity(
			this, 31,
			new Intent(this, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The per-owner data URI keeps stop intents for different owners distinct, so
		// FLAG_UPDATE_CURRENT does not replace one owner's extra with another's.
		PendingIntent stop = PendingIntent.getBroadcast(
			this, 32,
			new Intent(this, ScreenShareActionReceiver.class)
				.setAction(ScreenShareActionReceiver.ACTION_STOP)
				.putExtra("owner", owner)
				.setData(Uri.parse(
					"aegis-screen-stop:" + Uri.encode(owner))),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, CHANNEL)
			.setSmallIcon(R.drawable.ic_launcher_monochrome)
			.setContentTitle("Aegis")
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.setLocalOnly(true)
			.setVisibility(Notification.VISIBILITY_SECRET)
			.setContentIntent(open)
			.addAction(new Notification.Action.Builder(
				R.drawable.ic_hangup, "Stop sharing", stop).build())
			.build();
	}

	@Override
	public void onDestroy() {
		synchronized (ScreenShareForegroundService.class) {
			foregroundEntered = false;
			// A start requested while this instance was being destroyed keeps its pending flag.
			if (requestedOwner.isEmpty()) startPending = false;
		}
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
