/*
 * Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk 6.x, whose
 * native-ad load API the app calls), which the registries reachable here do not serve: callbacks
 * of a native ad load (the stand-in sends only onAdLoaded and onError).
 */
package com.facebook.ads;

public interface NativeAdListener extends AdListener {

    void onMediaDownloaded(Ad ad);
}
