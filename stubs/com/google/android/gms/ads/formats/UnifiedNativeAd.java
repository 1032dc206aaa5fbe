/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads 19.x), which is
 * published only on Google's own repository: a loaded native ad. The stand-in AdLoader makes them
 * (headline = ad unit id, a fixed body and call to action, an icon without image).
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class UnifiedNativeAd extends NativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private final String headline;
    private final String body;
    private final String callToAction;
    private final NativeAd.Image icon = new NativeAd.Image() {
        @Override
        public Drawable getDrawable() {
            return null;
        }

        @Override
        public Uri getUri() {
            return null;
        }
    };

    /** Stand-in only: used by the stand-in AdLoader. */
    public UnifiedNativeAd(String headline, String body, String callToAction) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }
}
