package com.clockbyte.admobadapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.bralevio.v2.rc.R;

/**
 * Binds the assets of a loaded native ad into the inflated ad layouts (ad_unified_view_item* for
 * Google, facebook_ad_view_item* for Facebook). Both layout families use the ids ad_headline,
 * ad_body, ad_call_to_action and ad_icon; an asset the ad lacks hides its view. The large and small
 * layouts differ only in size, so isLarge does not change the binding.
 */
public class AdViewHelper {

    public static void bindUnifiedView(UnifiedNativeAdView adView, UnifiedNativeAd ad, Boolean isLarge) {
        if (ad == null)
            return;
        View headline = adView.findViewById(R.id.ad_headline);
        View body = adView.findViewById(R.id.ad_body);
        View callToAction = adView.findViewById(R.id.ad_call_to_action);
        SimpleDraweeView icon = adView.findViewById(R.id.ad_icon);

        setText(headline, ad.getHeadline());
        setText(body, ad.getBody());
        setText(callToAction, ad.getCallToAction());
        if (icon != null) {
            if (ad.getIcon() != null && ad.getIcon().getUri() != null) {
                icon.setImageURI(ad.getIcon().getUri());
                icon.setVisibility(View.VISIBLE);
            } else if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
                icon.setImageDrawable(ad.getIcon().getDrawable());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setIconView(icon);
        // Registers the view with the ad, which tracks impressions and clicks.
        adView.setNativeAd(ad);
    }

    public static void bindFacebookNativeAdView(View adView, NativeAd ad, Boolean isLarge) {
        setText(adView.findViewById(R.id.ad_headline), ad.getAdHeadline());
        setText(adView.findViewById(R.id.ad_body), ad.getAdBodyText());
        setText(adView.findViewById(R.id.ad_call_to_action), ad.getAdCallToAction());

        SimpleDraweeView icon = adView.findViewById(R.id.ad_icon);
        if (icon != null) {
            NativeAdBase.Image image = ad.getAdIcon();
            if (image != null && !TextUtils.isEmpty(image.getUrl())) {
                icon.setImageURI(image.getUrl());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    private static void setText(View view, CharSequence text) {
        if (!(view instanceof TextView))
            return;
        ((TextView) view).setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
