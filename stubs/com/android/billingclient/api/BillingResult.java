/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing 2.x), which is
 * published only on Google's own repository: the answer code of a billing call
 * (BillingClient.BillingResponseCode).
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
