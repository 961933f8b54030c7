// Stand-in for com.google.firebase.messaging.FirebaseMessaging of the Firebase SDK: push delivery
// needs Google's servers, which cannot be reached here. The token is issued by this stand-in, one
// random token per process; listeners run on the main thread, as in the real SDK.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = "stand-in-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return new Task<String>() {
            @Override
            public Task<String> addOnCompleteListener(OnCompleteListener<String> listener) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
                return this;
            }

            @Override
            public String getResult() {
                return token;
            }

            @Override
            public boolean isSuccessful() {
                return true;
            }
        };
    }
}
