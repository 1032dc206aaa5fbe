package com.sollavo.core.models;

import android.text.TextUtils;

import com.sollavo.core.push.FirebaseKeys;

import org.json.JSONObject;

/**
 * The station's client features (answer of getClientFeatures): pages, ads, third-party keys and
 * feature switches.
 */
public class ClientFeaturesModel extends PageFeatureModel {

    public static class Twitter {
        private final String twitterKey;
        private final String twitterSecret;

        public Twitter(JSONObject json) {
            twitterKey = optString(json, "key");
            twitterSecret = optString(json, "secret");
        }

        public String getTwitterKey() {
            return twitterKey;
        }

        public String getTwitterSecret() {
            return twitterSecret;
        }
    }

    private final FirebaseKeys firebaseKeys;
    private final boolean onDemandOnly;
    private final String facebookApplicationId;
    private final Twitter twitterKeys;
    private final String googleAppIdKey;
    private final String youtubeApiKey;
    private final AdsModel featureAds;
    private final String detailedTerms;
    private final boolean downloadsEnabled;
    private final boolean downloadsEnabledAnyStation;
    private final boolean voiceEnabled;
    private final boolean waitForPreRoll;
    private final boolean scInWebView;
    private final boolean playerItemsAvailable;
    private final boolean chromecastEnabled;
    private final String pushRegId;
    private final String pushSenderId;
    private final ClientModel clientModel;
    private final StationModel stationModel;

    public ClientFeaturesModel(JSONObject json) {
        super(json);
        JSONObject firebase = json.optJSONObject("firebase");
        firebaseKeys = firebase != null ? new FirebaseKeys(firebase) : new FirebaseKeys();
        onDemandOnly = json.optBoolean("onDemandOnly");
        facebookApplicationId = optString(json, "facebookApplicationId");
        JSONObject twitter = json.optJSONObject("twitter");
        twitterKeys = twitter != null ? new Twitter(twitter) : null;
        googleAppIdKey = optString(json, "googleAppIdKey");
        youtubeApiKey = optString(json, "youtubeApiKey");
        JSONObject ads = json.optJSONObject("ads");
        featureAds = ads != null ? new AdsModel(ads) : null;
        detailedTerms = optString(json, "detailedTerms");
        downloadsEnabled = json.optBoolean("downloadsEnabled");
        downloadsEnabledAnyStation = json.optBoolean("downloadsEnabledAnyStation");
        voiceEnabled = json.optBoolean("voiceEnabled");
        waitForPreRoll = json.optBoolean("waitForPreRoll");
        scInWebView = json.optBoolean("scInWebView");
        playerItemsAvailable = json.optBoolean("playerItemsAvailable");
        chromecastEnabled = json.optBoolean("chromecastEnabled");
        pushRegId = optString(json, "pushRegId");
        pushSenderId = optString(json, "pushSenderId");
        JSONObject client = json.optJSONObject("client");
        clientModel = client != null ? new ClientModel(client) : null;
        JSONObject station = json.optJSONObject("station");
        stationModel = station != null ? new StationModel(station) : null;
    }

    public FirebaseKeys getFirebaseKeys() {
        return firebaseKeys;
    }

    public boolean isOnDemandOnly() {
        return onDemandOnly;
    }

    public String getFacebookApplicationId() {
        return facebookApplicationId;
    }

    /** Twitter consumer key and secret, null when Twitter sign-in is off. */
    public Twitter getTwitterKeys() {
        return twitterKeys;
    }

    public String getGoogleAppIdKey() {
        return googleAppIdKey;
    }

    public String getYoutubeApiKey() {
        return youtubeApiKey;
    }

    /** Ad configuration, null when the station shows no ads. */
    public AdsModel getFeatureAds() {
        return featureAds;
    }

    /** Subscription terms (HTML). */
    public String getDetailedTerms() {
        return detailedTerms;
    }

    /**
     * The page of that type whose source matches pageSource; the first page of that type when
     * none matches (or pageSource is empty / "null"); null when there is no such page.
     */
    public PageModel getPageModel(PageModel.Type type, String pageSource) {
        PageModel first = null;
        for (PageModel page : getPagesModel().getPages()) {
            if (page.getType() != type) {
                continue;
            }
            if (first == null) {
                first = page;
            }
            if (!TextUtils.isEmpty(pageSource) && pageSource.equals(page.getSource())) {
                return page;
            }
        }
        return first;
    }

    /**
     * Downloads for the current station, or, with anyStation, for any station of the client.
     */
    public boolean isDownloadsEnabled(boolean anyStation) {
        return downloadsEnabled || (anyStation && downloadsEnabledAnyStation);
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public boolean shouldWaitForPreRoll() {
        return waitForPreRoll;
    }

    /** SoundCloud links of past shows open in a web view. */
    public boolean isSCInWebView() {
        return scInWebView;
    }

    /** The full player shows the playlist sheet. */
    public boolean isPlayerItemsAvailable() {
        return playerItemsAvailable;
    }

    public boolean isChromecastEnabled() {
        return chromecastEnabled;
    }

    public String getPushRegId() {
        return pushRegId;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    /** The app client (install) known to the backend, null when not given. */
    public ClientModel getClientModel() {
        return clientModel;
    }

    /** The station these features belong to, null when not given. */
    public StationModel getStationModel() {
        return stationModel;
    }
}
