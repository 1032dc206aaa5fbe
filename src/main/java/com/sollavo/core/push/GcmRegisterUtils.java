package com.sollavo.core.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PushRegistrationRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * Push registration checks: whether the app is in the foreground, whether an activity can still
 * show a window, and whether the backend holds this device's current push token.
 */
public class GcmRegisterUtils {

    /**
     * Number of started activities of the app, kept by the tracker that SollavoApplication
     * registers.
     */
    private static int startedActivities = 0;

    private final AppCompatActivity activity;

    public GcmRegisterUtils(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * A fresh tracker of started activities, for Application.registerActivityLifecycleCallbacks.
     */
    public static Application.ActivityLifecycleCallbacks newForegroundTracker() {
        startedActivities = 0;
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities = Math.max(0, startedActivities - 1);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        };
    }

    /**
     * True while at least one activity of the app is started (visible).
     */
    public static boolean checkAppInForeground(Context context) {
        return startedActivities > 0;
    }

    /**
     * True while the activity is neither finishing nor destroyed, so a dialog may be shown on it.
     */
    public static boolean checkForLiveActivity(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Makes sure the backend holds this device's current push token: registers the token again
     * when it is neither the registration the client features report (pushRegId) nor the token
     * registered here before, or when the sender id changed. Does nothing while FCM is off.
     */
    public void checkGcm(final String pushRegId, final String pushSenderId) {
        final PreferenceSettings preferences = PreferenceSettings.getInstance();
        if (!preferences.isFCM()) {
            Logger.logD("GcmRegisterUtils: FCM is off, no push registration check");
            return;
        }
        // FCM works on the default Firebase app, set up from the client's keys when none exists yet.
        if (!FirebasePushRegistrar.getInstance().configureFirebase(activity)) {
            Logger.logD("GcmRegisterUtils: Firebase is not configured, no push registration check");
            return;
        }
        final boolean senderChanged = !TextUtils.isEmpty(pushSenderId)
                && !TextUtils.equals(pushSenderId, preferences.getPushSenderId());
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            if (TextUtils.isEmpty(token)) {
                Logger.logD("GcmRegisterUtils: no push token yet");
                return;
            }
            if (!senderChanged && (TextUtils.equals(token, pushRegId)
                    || TextUtils.equals(token, preferences.getPushToken()))) {
                Logger.logD("GcmRegisterUtils: push registration is up to date");
                return;
            }
            Logger.logD("GcmRegisterUtils: registering the push token");
            new PushRegistrationRequest(token, true).send(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model model) {
                    preferences.setPushToken(token);
                    if (!TextUtils.isEmpty(pushSenderId)) {
                        preferences.setPushSenderId(pushSenderId);
                    }
                }

                @Override
                public void onFailure(ModelRequest request, Throwable t, String message) {
                    Logger.logE("GcmRegisterUtils: push registration failed: " + message, t);
                }
            });
        });
    }
}
