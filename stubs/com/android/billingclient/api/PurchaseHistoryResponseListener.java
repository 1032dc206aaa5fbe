/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing 2.x), which is
 * published only on Google's own repository: listener for the answer to a purchase history query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
