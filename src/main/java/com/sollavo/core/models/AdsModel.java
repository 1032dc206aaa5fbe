package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * Ad configuration: {"adNetwork": "adMob"|"facebook", "advancedNativeAd", "facebookNativeAd",
 * "adTimeIntervalSeconds"}.
 */
public class AdsModel extends Model {

    private final String adNetwork;
    private final String advancedNativeAd;
    private final String facebookNativeAd;
    private final long adTimeInterval;

    public AdsModel(JSONObject json) {
        super(json);
        adNetwork = optString(json, "adNetwork");
        advancedNativeAd = optString(json, "advancedNativeAd");
        facebookNativeAd = optString(json, "facebookNativeAd");
        adTimeInterval = json.optLong("adTimeIntervalSeconds") * 1000L;
    }

    /** "adMob" or "facebook". */
    public String getAdNetwork() {
        return adNetwork;
    }

    /** The native ad unit of the main network. */
    public String getAdvancedNativeAd() {
        return advancedNativeAd;
    }

    /** The Facebook placement used as fallback. */
    public String getFacebookNativeAd() {
        return facebookNativeAd;
    }

    /** Minimum time between two prerolls, in ms. */
    public long getAdTimeInterval() {
        return adTimeInterval;
    }
}
