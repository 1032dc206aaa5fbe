/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging; see
 * FirebaseMessagingService for why). There is no FCM server here, so the registration token is made
 * on this device: created once (random) and kept in the app's SharedPreferences, like a real
 * token that lasts as long as the install. Needs the default FirebaseApp, as the real one does.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFERENCES = "com.google.firebase.messaging.standin";
    private static final String TOKEN_KEY = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** A completed task with this install's token. */
    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token;
        synchronized (FirebaseMessaging.class) {
            token = preferences.getString(TOKEN_KEY, null);
            if (token == null) {
                token = "standin-" + UUID.randomUUID();
                preferences.edit().putString(TOKEN_KEY, token).apply();
            }
        }
        return Tasks.forResult(token);
    }
}
