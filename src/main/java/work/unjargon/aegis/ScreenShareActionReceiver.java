/*
 * Handles the notification's stop-sharing broadcast. For the stop action with a non-empty owner,
 * it asks the activity to stop sharing and then stops the foreground service for that owner.
 */
package work.unjargon.aegis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenShareActionReceiver extends BroadcastReceiver {
	static final String ACTION_STOP = "com.aegis.wrapper.action.STOP_SCREEN_SHARE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_STOP.equals(intent.getAction())) return;
		String owner = intent.getStringExtra("owner");
		if (owner == null || owner.isEmpty()) return;
		MainActivity.requestStopScreenShare(owner);
		ScreenShareForegroundService.stop(context, owner);
	}
}
