// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of the Firebase SDK: a plain
// Service. A run or a test delivers a push by calling onMessageReceived (or onNewToken) on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
