/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The one served
 * version (22.0.0) brings about fifteen more AARs (installations, datatransport, cloud-messaging,
 * firebase-common 20) and needs Google Play services to get a token, none of which exists here.
 * The app only extends this service, so the stand-in is the service with its two callbacks.
 * A push arrives as an Intent: action MESSAGING_EVENT with the message's extras (see RemoteMessage),
 * or action NEW_TOKEN with extra "token"; both are handed to the callbacks on the calling thread.
 * Tests may also call onMessageReceived / onNewToken directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
