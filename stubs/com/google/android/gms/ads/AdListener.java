/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads 19.x), which is
 * published only on Google's own repository: callbacks of an ad load (the stand-in AdLoader sends
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) for a unit without ads).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
