package com.sollavo.core.ui.ads;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.Logger;

/**
 * App-wide ad settings: the sound of mobile ads and the preroll interval of the client's ads.
 */
public class AdsManager {

    private static boolean mobileAdMuted = false;

    private AdsManager() {}

    /**
     * Mutes (or unmutes) the sound of the mobile ads the app loads.
     */
    public static void muteMobileAd(boolean mute) {
        Logger.logD("AdsManager: mobile ads muted=" + mute);
        mobileAdMuted = mute;
    }

    /**
     * The minimum time between two prerolls (ms) from the client features' ads; 0 (no minimum)
     * when the features or their ads are not loaded.
     */
    public static long getAdTimeInterval() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        AdsModel ads = features != null ? features.getFeatureAds() : null;
        return ads != null ? ads.getAdTimeInterval() : 0;
    }
}
