/*
 * Receives Firebase Cloud Messaging callbacks and turns data payloads into one system
 * notification. Tapping the notification opens SplashActivity with deep-link parameters, or the
 * store page when an update flag is set. onMessageReceived passes the notification title and body
 * plus the data map to sendNotification. That method either builds the notification straight from
 * the map or, when the map carries a JSON "message" string, hands it to handleContent.
 * handleContent checks the push-enabled feature, skips repeated message ids stored through
 * PushUtils, and records pushes that arrive in the foreground or during playback instead of
 * showing them. onNewToken reports refreshed tokens to the server when FCM is enabled in
 * preferences.
 */
package com.sollavo.core.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.audiomonster.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PushRegistrationRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SollavoFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Log tag, also used by FirebasePushRegistrar.
     */
    public final static String TAG = "FirebaseMessaging";
    /**
     * The same channel id is used to create the channel on Android O and later and to build every
     * notification.
     */
    private static final String CHANNEL_ID = "push_notification_channel";

    // String to trigger opening the app rate
    private static final String UPDATE_APP_KEY = "new_version_available";

    /**
     * Mutable holder for the deep-link fields read from a push; getDeepLinkObject turns it into
     * the JSON handed to SplashActivity.
     */
    private class DeepLinkParams {

        String showId;
        String page;
        String clickUrl;
        String source;
        String stationId;
        String webLink;

        public String getClickUrl() {
            return clickUrl;
        }

        public String getPage() {
            return page;
        }

        public String getShowId() {
            return showId;
        }

        public String getSource() {
            return source;
        }

        public String getStationId() {
            return stationId;
        }

        public String getWebLink() {
            return webLink;
        }

        public void setClickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
        }

        public void setPage(String page) {
            this.page = page;
        }

        public void setShowId(String showId) {
            this.showId = showId;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setStationId(String stationId) {
            this.stationId = stationId;
        }

        public void setWebLink(String webLink) {
            this.webLink = webLink;
        }
    }

    /**
     * Wraps the deep-link JSON in one SplashActivity intent; FLAG_ACTIVITY_CLEAR_TOP reuses a
     * running SplashActivity and closes the activities above it. The list holds one entry here, so
     * showPushNotification takes its single-intent branch, where appRate decides between this
     * intent and the store intent.
     */
    private void configureNotificationParams(String title, String message, JSONObject deepLinkParams, boolean appRate) {
        List<Intent> intentList = new ArrayList<>();
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra(SplashActivity.NOTIFICATION_PARAMS_KEY, deepLinkParams.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentList.add(intent);
        showPushNotification(intent, intentList, title, message, appRate);
    }

    /**
     * JSON-payload variant: absent fields become empty strings through optString, so
     * getDeepLinkObject's emptiness checks drop the optional ones.
     */
    private JSONObject generateDeepObject(JSONObject dataPayload) throws JSONException {
        DeepLinkParams deepLinkParams = new DeepLinkParams();
        deepLinkParams.setPage(dataPayload.optString("page"));
        deepLinkParams.setWebLink(dataPayload.optString("link"));
        deepLinkParams.setClickUrl(dataPayload.optString("clickurl"));
        deepLinkParams.setShowId(dataPayload.optString("showid"));
        deepLinkParams.setStationId(dataPayload.optString("station"));
        deepLinkParams.setSource(dataPayload.optString("source"));
        return getDeepLinkObject(deepLinkParams);
    }

    /**
     * page and station are always put. In the map variant a null value makes JSONObject.put remove
     * the key, while the JSON variant writes "". The other four fields are added only when
     * non-empty. Example: map {page=home, link=""} yields {"page":"home"}.
     */
    private JSONObject getDeepLinkObject(DeepLinkParams dataPayload) throws JSONException {
        JSONObject object = new JSONObject();

        object.put("page", dataPayload.getPage());
        object.put("station", dataPayload.getStationId());
        if (!TextUtils.isEmpty(dataPayload.getWebLink()))
            object.put("link", dataPayload.getWebLink());
        if (!TextUtils.isEmpty(dataPayload.getClickUrl()))
            object.put("clickurl", dataPayload.getClickUrl());
        if (!TextUtils.isEmpty(dataPayload.getShowId()))
            object.put("showid", dataPayload.getShowId());
        if (!TextUtils.isEmpty(dataPayload.getSource()))
            object.put("source", dataPayload.getSource());
        return object;
    }

    private void handleContent(String message) {
        try {
            // Display is allowed when no client features are loaded, and otherwise only when the
            // push flag is on. A NullPointerException while reading the features also drops the
            // message.
            PageFeatureModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            boolean canDisplayPush = clientFeatures == null || clientFeatures.isPushEnabled();
            if (!canDisplayPush) {
                Log.d(TAG, "enabled=" + (clientFeatures != null && clientFeatures.isPushEnabled()));
                Log.d(TAG, "User is null");
                return;
            } else {
                Log.d(TAG, "enabled= true");
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return;
        }

        try {
            // The content string must be a JSON object; parse errors and any later failure are
            // only logged, so the push is dropped without a notification.
            JSONObject pushData = new JSONObject(message);
            String id = pushData.optString("msgID");

            String title = pushData.optString("title");
            String msg = pushData.optString("text");
            boolean update = pushData.optBoolean(UPDATE_APP_KEY, false);

            // An id equal to the last displayed one means the same push arrived again, and it is
            // skipped. The id is stored only after a notification is built, so a push ignored in
            // the foreground or during playback can still be shown if it arrives again.
            final String lastMessageId = PushUtils.getLastMessageId(this);
            if (!lastMessageId.equals(id)) {
                // In the foreground or during playback the push is recorded as ignored and no
                // notification is shown.
                if (shouldNotShowNotification(this)) {
                    Log.d(TAG, "GCM message ignored");
                    RecordEventRequest.newPushIdRequest(id, 1).send();
                    return;
                }

                // Here the update flag is read as a JSON boolean, unlike the map path in
                // sendNotification, which accepts the strings "true" or "1".
                configureNotificationParams(title, msg, generateDeepObject(pushData), update);
                PushUtils.setLastMessageId(this, id);
            } else {
                Log.d(TAG, "Message repeat of: " + lastMessageId);
            }
        } catch (Exception ex) {
            Log.d(TAG, "EX: " + ex);
        }
    }


    /**
     * Channels exist only from Android O (API 26); on older versions this returns at once and
     * NotificationCompat ignores the channel id. Creating a channel with an existing id adds no
     * duplicate, so this can run before every notification.
     */
    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notifyDescription = "Notification displays, when push comes";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Push messages notification",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(notifyDescription);
        if (notificationManager != null)
            notificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds the store intent for pushes carrying the update flag, using this app's own package
     * name in both the market URI and the web fallback.
     */
    private Intent openAppRating() {
        String packageName = getPackageName();

        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // NEW_TASK and RESET_TASK_IF_NEEDED open the store in its own task instead of on
                // top of this app's stack; the browser fallback below sets no flags.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Pinning the component sends the market URI straight to the store app, so no
                // chooser appears.
                rateIntent.setComponent(componentName);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }

        return rateIntent;
    }

    /**
     * Shows a notification for the push, or handles the JSON "message" content if present.
     *
     * @param map - data payload push
     */
    private void sendNotification(String msg, String title, Map<String, String> map) {
        try {
            String notificationTitle, notificationMessage;

            // A missing title falls back to the app name. onMessageReceived passes "" when there
            // is no notification part.
            if (TextUtils.isEmpty(title)) {
                notificationTitle = getResources().getString(R.string.app_name);
            } else {
                notificationTitle = title;
            }

            // A null body becomes "", so the notification text is never null.
            if (msg == null) {
                notificationMessage = "";
            } else {
                notificationMessage = msg;
            }

            // A "message" entry switches to handleContent, which applies the push-enabled,
            // duplicate and foreground checks. The plain path below shows the notification without
            // any of those checks.
            String messageText = map.get("message");

            if (messageText == null) {
                String update = null;
                // The flag text is lower-cased, so "TRUE", "true" or "1" enable it; any other
                // value, or no value, disables it.
                if (!TextUtils.isEmpty(map.get(UPDATE_APP_KEY))) {
                    update = map.get(UPDATE_APP_KEY).toLowerCase();
                }
                boolean checkForUpdate = TextUtils.equals("true", update)
                        || TextUtils.equals("1", update);
                Log.d(TAG, "sendNotification. Configure Notification notification");
                configureNotificationParams(notificationTitle, notificationMessage, generateDeepObject(map), checkForUpdate);
            } else {
                Log.d(TAG, "sendNotification. Handle content: " + messageText);
                handleContent(messageText);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error during parsing the FCM params", e);
        }
    }

    /**
     * Map variant: absent keys give null, which getDeepLinkObject treats like empty strings for
     * the optional fields.
     */
    private JSONObject generateDeepObject(Map<String, String> map) throws JSONException {
        DeepLinkParams deepLinkParams = new DeepLinkParams();
        deepLinkParams.setPage(map.get("page"));
        deepLinkParams.setWebLink(map.get("link"));
        deepLinkParams.setClickUrl(map.get("clickurl"));
        deepLinkParams.setShowId(map.get("showid"));
        deepLinkParams.setStationId(map.get("station"));
        deepLinkParams.setSource(map.get("source"));
        return getDeepLinkObject(deepLinkParams);
    }

    private void sendRegistrationToServer(String token) {
        PreferenceSettings prefs = PreferenceSettings.getInstance();

        // The token is sent only when FCM is the active push mode; otherwise it is neither kept
        // nor retried here, and both outcomes of the request are only logged.
        if (prefs.isFCM()) {
            new PushRegistrationRequest(token, true).send(new ModelRequest.ResponseHandler() {
                @Override
                public void onFailure(ModelRequest handler, Throwable t, String txt) {
                    Log.e(TAG, "Firebase registration token failed sent to server");
                }

                @Override
                public void onSuccess(ModelRequest handler, Model model) {
                    Log.e(TAG, "Firebase registration token successfully sent to server");
                }
            });
        }
    }

    private boolean shouldNotShowNotification(Context context) {
        final PlaybackService playbackService = PlaybackService.getInstance();
        // A missing PlaybackService instance counts as not playing.
        boolean isPlaying = playbackService != null && PlaybackService.getInstance().isPlaying();

        final boolean activityForeground = GcmRegisterUtils.checkAppInForeground(context);
        Log.d(TAG, "isPlaying = " + isPlaying + ". Is app in foreground  - " + activityForeground);
        return activityForeground || isPlaying;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Every received push is counted, before the FCM and null checks.
        AnalyticsHelper.pushReceived();
        if (PreferenceSettings.getInstance().isFCM()) {
            if (message != null) {
                // Messages without a notification part pass an empty title and body, so
                // sendNotification falls back to the app name and empty text.
                String msg = message.getNotification() != null ? message.getNotification().getBody() : "";
                String title = message.getNotification() != null ? message.getNotification().getTitle() : "";
                Log.d(TAG, "onMessageReceived. Prepare to send notification");
                sendNotification(msg, title, message.getData());
            } else {
                Log.e(TAG, "onMessageReceived. RemoteMessage came as null");
            }
        } else {
            Log.e(TAG, "FCM. onMessageReceived. FCM is off. GCM is default handler");
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Registration is attempted on every token refresh, without comparing against an earlier
        // token.
        super.onNewToken(token);
        Logger.logD("FirebaseMessaging: OnNewToken() token: " + token);
        sendRegistrationToServer(token);
    }

    public void showPushNotification(Intent intent, List<Intent> intentList, String title,
                                     String message, boolean appRate) {
        PendingIntent pendingIntent;
        // With a single intent, appRate swaps the SplashActivity intent for the store intent. With
        // several intents they form a back stack with the last on top, and appRate is ignored.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target and replaces
        // its extras with the latest deep-link params.
        if (intentList.size() == 1) {
            pendingIntent = !appRate ? PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getActivity(this, 0, openAppRating(), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent[] intentArray = new Intent[intentList.size()];
            for (int i = 0; i < intentList.size(); i++) {
                intentArray[i] = intentList.get(i);
            }
            pendingIntent = PendingIntent.getActivities(this, 0, intentArray,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // On Android O and later the channel must exist before notify, or the notification is not
        // shown.
        initChannels(this);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID);
        // Auto-cancel removes the notification once tapped; BigTextStyle shows the full message
        // when it is expanded.
        notificationBuilder.setSmallIcon(com.bralevio.v2.rc.R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        com.bralevio.v2.rc.R.drawable.ic_launcher))
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each new push replaces the previous notification instead of
        // stacking with it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
