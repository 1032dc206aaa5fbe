/*
 * Tests how the push receiver turns incoming messages into system notifications and sends a new
 * token to the backend. One test drives a single service instance through a sequence of pushes: a
 * notification with page data, an update push, a repeated message ID, a push while an activity is
 * in the foreground, a push with the FCM preference off, and a push while the backend's client
 * features have push disabled. Results are read back through Robolectric's shadow of the
 * notification manager. Calls to cancelAll between steps reset the count that the next assertion
 * checks.
 */
package com.sollavo.core.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sollavo.BackendTest;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SollavoFirebaseMessagingServiceTest extends BackendTest {
    /**
     * The service is built and created once per test instance. The manager and shadow fields below
     * read it, so they must stay declared after it.
     */
    private final SollavoFirebaseMessagingService service =
            Robolectric.buildService(SollavoFirebaseMessagingService.class).create().get();
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Builds a data-only message from alternating key and value arguments, e.g. ("page", "HOME")
     * adds one pair. An odd number of arguments would index past the end of the array on the last
     * pair.
     */
    private static RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("app");
        for (int i = 0; i < keyValues.length; i += 2) {
            b.addData(keyValues[i], keyValues[i + 1]);
        }
        return b.build();
    }

    /**
     * Returns the intent saved in the content PendingIntent of the notification at index 0 of the
     * shadow's list.
     */
    private Intent shownIntent() {
        Notification n = notifications.getAllNotifications().get(0);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushesBecomeNotifications() throws Exception {
        // The notification's title and text end up in its extras. The page and showid data travel
        // to SplashActivity as a JSON string extra, which is parsed back below.
        service.onMessageReceived(new RemoteMessage.Builder("app").setNotification("News", "Tonight at 9")
                .addData("page", "RECENTSHOWS").addData("showid", "recent-2").addData("station", "1").build());
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tonight at 9", n.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shownIntent();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        JSONObject link = new JSONObject(intent.getStringExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS"));
        assertEquals("RECENTSHOWS", link.getString("page"));
        assertEquals("recent-2", link.getString("showid"));

        // An update push must open the store page for this app's own package name, with no page
        // data at all.
        service.onMessageReceived(push("new_version_available", "TRUE"));
        assertEquals("https://play.google.com/store/apps/details?id=" + service.getPackageName(),
                shownIntent().getDataString());

        // Both pushes share msgID m1, and the title "First" is asserted afterwards, so the second
        // push must not replace the first.
        manager.cancelAll();
        service.onMessageReceived(push("message", "{\"msgID\":\"m1\",\"title\":\"First\",\"text\":\"a\"}"));
        service.onMessageReceived(push("message", "{\"msgID\":\"m1\",\"title\":\"Again\",\"text\":\"b\"}"));
        assertEquals("First", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // with the app in the foreground a content push is only reported as ignored
        manager.cancelAll();
        // setup() brings a plain activity to the resumed state, so the app counts as being in the
        // foreground while the push arrives. The activity is paused and stopped afterwards, so
        // later steps run with nothing visible.
        ActivityController<Activity> foreground = Robolectric.buildActivity(Activity.class).setup();
        service.onMessageReceived(push("message", "{\"msgID\":\"m3\",\"title\":\"Seen\"}"));
        foreground.pause().stop();
        assertEquals(0, notifications.size());
        // No notification is shown, but the push is still reported: the backend's EVENTS store
        // eventually holds an entry that mentions m3.
        waitFor(() -> backend.stored(BackendServer.EVENTS).stream().anyMatch(e -> e.toString().contains("\"m3\"")));

        manager.cancelAll();
        // With the FCM preference off, a page push shows nothing. The preference is switched back
        // on at once so the steps below start with it enabled.
        PreferenceSettings.getInstance().setFCM(false);
        service.onMessageReceived(push("page", "HOME"));
        assertEquals(0, notifications.size());
        PreferenceSettings.getInstance().setFCM(true);

        // Copies the stub backend data with pushEnabled flipped to false into a temporary file. A
        // second server on a free port (0) then serves that copy.
        File data = File.createTempFile("nopush", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8)
                .replace("\"pushEnabled\": true", "\"pushEnabled\": false").getBytes(StandardCharsets.UTF_8));
        BackendServer noPush = BackendServer.start(0, data);
        try {
            PreferenceSettings.getInstance().setBackendUrl(noPush.getBaseUrl());
            // Passing true asks for a fresh copy of the features, which arrives asynchronously.
            // waitFor polls until the new features report push disabled.
            SollavoDataStore.getInstance().getClientFeatures(true);
            waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null
                    && !SollavoDataStore.getInstance().getClientFeatures().isPushEnabled());
            service.onMessageReceived(push("message", "{\"msgID\":\"m2\",\"title\":\"Blocked\"}"));
            assertEquals(0, notifications.size());
        } finally {
            noPush.stop();
            PreferenceSettings.getInstance().setBackendUrl(backend.getBaseUrl());
            SollavoDataStore.getInstance().getClientFeatures(true);
            waitFor(() -> SollavoDataStore.getInstance().getClientFeatures().isPushEnabled());
        }
    }

    @Test
    public void newTokenReachesTheBackend() throws Exception {
        // The token is sent asynchronously. The test waits until an entry in PUSH_TOKENS has a
        // token field equal to it.
        service.onNewToken("token-42");
        waitFor(() -> backend.stored(BackendServer.PUSH_TOKENS).stream().anyMatch(t -> "token-42".equals(t.optString("token"))));
    }
}
