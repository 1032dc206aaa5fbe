/*
 * Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk 6.x, whose
 * native-ad load API the app calls), which the registries reachable here do not serve; there is
 * no ad server here either, so a load answers plainly on the main looper: a placement id that is
 * empty or starts with "nofill" gets onError(AdError.NO_FILL); any other gets onAdLoaded with the
 * placement id as headline, a fixed body and call to action, and an icon without url.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public abstract class NativeAdBase implements Ad {

    private final String placementId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    NativeAdBase(String placementId) {
        this.placementId = placementId;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Stand-in ads never expire. */
    public boolean isAdInvalidated() {
        return false;
    }

    public String getAdHeadline() {
        return loaded ? placementId : null;
    }

    public String getAdBodyText() {
        return loaded ? "Facebook native ad (stand-in)" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image(null, 0, 0) : null;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(final NativeLoadAdConfig config) {
        mainHandler.post(() -> {
            NativeAdListener listener = config.listener;
            if (placementId == null || placementId.isEmpty() || placementId.toLowerCase(Locale.US).startsWith("nofill")) {
                if (listener != null) {
                    listener.onError(this, AdError.NO_FILL);
                }
            } else {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(this);
                }
            }
        });
    }

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        NativeAdLoadConfigBuilder() {
        }

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }
}
