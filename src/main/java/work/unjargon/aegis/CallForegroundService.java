package work.unjargon.aegis;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/**
 * Holds the primary call session, so it outlives an activity, and keeps the call in the
 * foreground while it owns media. Static state is guarded by the class lock; the instance is used
 * on the main thread.
 */
public final class CallForegroundService extends Service {
	private static final String CHANNEL = "aegis_call";
	private static final String ACTION_HANG_UP = "com.aegis.wrapper.action.HANG_UP_CALL";
	private static final int NOTIFICATION_ID = 7331;
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static String requestedOwner = "";
	private static CallForegroundService running;
	// Disposals still running from destroyed activities and earlier service instances.
	private static CompletableFuture<Void> outstanding = CompletableFuture.completedFuture(null);

	private final NativeSessionOwner<NativeCallSession> primary =
		new NativeSessionOwner<>(NativeCallSession::close);
	private NativeCallEventDispatcher events;
	private int lastStartId;
	private final BroadcastReceiver screen = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshScreenLock();
		}
	};

	final class LocalBinder extends Binder {
		CallForegroundService service() {
			return CallForegroundService.this;
		}
	}

	private final LocalBinder binder = new LocalBinder();

	static synchronized void start(Context context, String owner) {
		requestedOwner = owner;
		context.startForegroundService(
			new Intent(context, CallForegroundService.class).putExtra("owner", owner));
	}

	/** A stop from an empty or different owner is ignored. */
	static synchronized void stop(Context context, String owner) {
		if (owner.isEmpty() || !owner.equals(requestedOwner)) return;
		requestedOwner = "";
		MAIN.post(CallForegroundService::leaveForeground);
	}

	// Runs on the main thread, like onStartCommand, so no start can slip in between.
	private static void leaveForeground() {
		CallForegroundService service;
		synchronized (CallForegroundService.class) {
			if (!requestedOwner.isEmpty() || running == null) return;
			service = running;
		}
		service.stopForeground(STOP_FOREGROUND_REMOVE);
		service.stopSelf(service.lastStartId);
	}

	static void awaitEngineRetirement(CompletableFuture<Void> disposal) {
		CompletableFuture<Void> settled = disposal.handle((ignored, failure) -> {
			if (failure != null) Log.e("AegisCall", "Engine retirement failed", failure);
			return null;
		});
		synchronized (CallForegroundService.class) {
			outstanding = CompletableFuture.allOf(outstanding, settled);
		}
	}

	static boolean systemScreenLocked(Context context) {
		KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
		PowerManager power = context.getSystemService(PowerManager.class);
		return keyguard != null && keyguard.isKeyguardLocked() || power != null && !power.isInteractive();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (CallForegroundService.class) {
			running = this;
		}
		NotificationChannel channel = new NotificationChannel(
			CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW);
		channel.setSound(null, null);
		channel.enableVibration(false);
		channel.setShowBadge(false);
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screen, filter, RECEIVER_EXPORTED);
		else registerReceiver(screen, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification's hang-up action asks the page to end the call.
		if (intent != null && ACTION_HANG_UP.equals(intent.getAction())) {
			MainActivity.requestHangUp();
			return START_NOT_STICKY;
		}
		lastStartId = startId;
		// Each start must enter the foreground, even one whose owner has already stopped.
		startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL)
			.setSmallIcon(R.drawable.ic_launcher_monochrome)
			.setContentTitle("Aegis")
			.setCategory(Notification.CATEGORY_CALL)
			.setOngoing(true)
			.setShowWhen(false)
			.setContentIntent(PendingIntent.getActivity(this, 33,
				new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.addAction(new Notification.Action.Builder(R.drawable.ic_hangup, "Hang up",
				PendingIntent.getService(this, 34,
					new Intent(this, CallForegroundService.class).setAction(ACTION_HANG_UP),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
			.build());
		leaveForeground();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The same owner gets its session back, now reporting to the given listener; events reach the
	 * listener on the main thread. An engine handed over is used by a new session, else disposed.
	 */
	NativeCallSession acquirePrimary(String owner, NativeCallSession.Listener listener, NativeRtcEngine engine) {
		NativeCallSession existing = primary.current();
		NativeCallSession session = primary.acquire(owner, () -> {
			NativeCallSession[] created = new NativeCallSession[1];
			events = new NativeCallEventDispatcher(() -> created[0].peerId(),
				peer -> created[0].peerCommand(peer, "closeData", new JSONObject()));
			created[0] = new NativeCallSession(this, events, engine);
			return created[0];
		});
		events.attach(listener);
		if (session == existing) {
			if (engine != null) awaitEngineRetirement(engine.disposeAsync());
		} else {
			refreshScreenLock();
		}
		return session;
	}

	CompletableFuture<Void> releasePrimary(NativeCallSession session) {
		if (session == primary.current()) events.detach();
		return primary.release(session);
	}

	CompletableFuture<Void> primaryRetirement() {
		synchronized (CallForegroundService.class) {
			return CompletableFuture.allOf(primary.retirement(), outstanding);
		}
	}

	void refreshScreenLock() {
		NativeCallSession session = primary.current();
		if (session != null) session.screenLocked(systemScreenLocked(this));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screen);
		if (events != null) events.detach();
		// A session still held is closed; the next service instance waits for it.
		awaitEngineRetirement(primary.shutdown());
		synchronized (CallForegroundService.class) {
			if (running == this) running = null;
		}
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
