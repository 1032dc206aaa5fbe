/*
 * Sets up the default FirebaseApp from stored Firebase keys, and skips setup when an app is
 * already registered. configureFirebase takes the keys from the client features held in
 * SollavoDataStore, or from PreferenceSettings when no client features are loaded, and passes them
 * to initFirebaseApp. That method builds FirebaseOptions only when all three values are non-empty
 * and no FirebaseApp exists yet. The shared instance returned by getInstance holds no state of its
 * own; isInitialized just asks FirebaseApp.
 */
package com.sollavo.core.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.common.PreferenceSettings;

public class FirebasePushRegistrar {

    private static FirebasePushRegistrar instance;

    private FirebasePushRegistrar() {}

    /**
     * All three values must be non-empty; TextUtils.isEmpty treats null and "" alike, so keys
     * parsed with missing properties fail here.
     */
    private boolean canInitFirebase(FirebaseKeys keys) {
        return !TextUtils.isEmpty(keys.getFirebaseAppId()) &&
                !TextUtils.isEmpty(keys.getFirebaseApiKey()) &&
                !TextUtils.isEmpty(keys.getDatabaseUrl());
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static FirebasePushRegistrar getInstance() {
        if (instance == null) {
            instance = new FirebasePushRegistrar();
        }
        return instance;
    }

    /**
     * Configure Firebase keys and initialize firebase settings
     *
     * @param context - application context
     * @return - status of firebase app instance
     */
    public boolean configureFirebase(Context context) {
        FirebaseKeys firebaseKeys;
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // Client features take priority; preferences are read only when no client features exist.
        // If client features exist but carry null keys, the preferences are not consulted and
        // false is returned.
        if (clientFeatures != null) {
            firebaseKeys = clientFeatures.getFirebaseKeys();
            Log.d(SollavoFirebaseMessagingService.TAG, "Get Firebase keys from ClientFeatures");
        } else {
            firebaseKeys = PreferenceSettings.getInstance().getFirebaseKeys();
            Log.d(SollavoFirebaseMessagingService.TAG, "Get Firebase keys from Preferences");
        }
        if (firebaseKeys != null && context != null) {
            return initFirebaseApp(context, firebaseKeys);
        } else {
            return false;
        }
    }

    /**
     * Init configured firebase instance
     *
     * @param context  - application context
     * @param settings - configured keys
     * @return - status of firebase app
     */
    public boolean initFirebaseApp(Context context, FirebaseKeys settings) {
        // Initialization runs only when no FirebaseApp is registered; an existing app counts as
        // success without its options being compared to settings.
        if (FirebaseApp.getApps(context).size() == 0) {
            if (canInitFirebase(settings)) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApiKey(settings.getFirebaseApiKey())
                        .setApplicationId(settings.getFirebaseAppId())
                        .setDatabaseUrl(settings.getDatabaseUrl())
                        .build();
                FirebaseApp.initializeApp(context, options);
            } else {
                return false;
            }
            // Reaching this point means initializeApp has just registered the default app with
            // these options.
            if (FirebaseApp.getInstance() != null) {
                Log.d(SollavoFirebaseMessagingService.TAG, "Firebase successful initialized");
                return true;
            } else {
                return false;
            }
        } else {
            Log.d(SollavoFirebaseMessagingService.TAG, "Firebase app already exists. No need to re-init it");
            return true;
        }
    }

    /**
     * True when any FirebaseApp exists, whether it was created here or elsewhere.
     */
    public boolean isInitialized(Context context) {
        return FirebaseApp.getApps(context).size() != 0;
    }

}
