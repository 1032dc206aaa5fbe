/*
 * Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk 6.x, whose
 * native-ad load API the app calls), which the registries reachable here do not serve: callbacks
 * of an ad load, called on the main looper.
 */
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
