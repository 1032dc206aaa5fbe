/*
 * Sets up the Facebook and Twitter SDKs from the client features held in SollavoDataStore. Each
 * setup is skipped when the features or the needed keys are absent. Twitter is guarded by its own
 * flag, so repeated init calls set it up only once. Facebook has no such guard, and its state is
 * read back from the SDK itself. isSuccessInit is true when either SDK is ready.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

/**
 * This class has purpose for unified initialization sdk of social networks
 */
public class SocialNetworksHelper {
    /**
     * Set only after Twitter.initialize returns, and cleared on any exception, so a later init
     * call can retry.
     */
    private static boolean isTwitterInitialized;

    /**
     * Init facebook sdk and twitter kit
     */
    public static void init(Context ctx) {
        initFacebook(ctx);
        initTwitter(ctx);
    }

    private static void initFacebook(Context ctx) {
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            String facebookApplicationId = SollavoDataStore.getInstance().getClientFeatures().getFacebookApplicationId();
            if (!TextUtils.isEmpty(facebookApplicationId)) {
                // The application id is set before sdkInitialize so that the SDK starts with the
                // id from the client features.
                FacebookSdk.setApplicationId(facebookApplicationId);
                FacebookSdk.sdkInitialize(ctx);
                FacebookSdk.setAutoInitEnabled(true);
                FacebookSdk.fullyInitialize();
            }
        }
    }

    private static void initTwitter(Context ctx) {
        try {
            // Skips the work if a previous call already succeeded or if no client features have
            // been loaded yet.
            if (!isTwitterInitialized() && SollavoDataStore.getInstance().getClientFeatures() != null) {
                ClientFeaturesModel.Twitter twitterKey = SollavoDataStore.getInstance().getClientFeatures().getTwitterKeys();
                // Both the key and the secret must be non-empty, or Twitter is left uninitialised
                // without logging.
                if (twitterKey != null && !TextUtils.isEmpty(twitterKey.getTwitterKey()) && !TextUtils.isEmpty(twitterKey.getTwitterSecret())) {
                    TwitterConfig config = new TwitterConfig.Builder(ctx)
                            .logger(new DefaultLogger(Log.VERBOSE))
                            .twitterAuthConfig(new TwitterAuthConfig(twitterKey.getTwitterKey(), twitterKey.getTwitterSecret()))
                            .debug(false)
                            .build();
                    Twitter.initialize(config);
                    isTwitterInitialized = true;
                }
            }
        } catch (Exception e) {
            Logger.logE("SocialNetworksHelper: Twitter not initialized");
            isTwitterInitialized = false;
        }
    }

    public static boolean isFacebookInitialized() {
        return FacebookSdk.isInitialized();
    }

    /**
     * True when at least one SDK is ready, for example Facebook alone with no Twitter keys.
     */
    public static boolean isSuccessInit() {
        return isFacebookInitialized() || isTwitterInitialized();
    }

    public static boolean isTwitterInitialized() {
        return isTwitterInitialized;
    }

}
