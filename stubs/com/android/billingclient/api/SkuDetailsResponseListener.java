/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing 2.x), which is
 * published only on Google's own repository: listener for the answer to a SKU details query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
