/*
 * Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk 6.x, whose
 * native-ad load API the app calls), which the registries reachable here do not serve: a native ad
 * for one placement id; loading behaviour is in NativeAdBase.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }
}
