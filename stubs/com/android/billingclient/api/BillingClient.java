/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing 2.x), which is
 * published only on Google's own repository; the versions reachable here lack the 2.x API that
 * SubscriptionModelV2 calls (Purchase.getSku, the synchronous queryPurchases). There is no Play
 * Store here, so it answers UNPAID: the connection succeeds, there are no purchases, SKU details are
 * made from the queried SKU list, and a billing flow ends as cancelled by the user.
 * Nothing here marks a SKU as bought: only test code may fill testPurchases (from the tests' own
 * helper in this package).
 * Asynchronous answers arrive on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Price text of every SKU the stand-in describes. */
    public static final String STAND_IN_PRICE = "$1.99";

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Purchases that tests marked as bought; empty unless a test fills it. */
    static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static List<Purchase> purchases(String skuType) {
        List<Purchase> result = new ArrayList<>();
        synchronized (testPurchases) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getSkuType().equals(skuType)) {
                    result.add(purchase);
                }
            }
        }
        return result;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : purchases(skuType)) {
            records.add(new PurchaseHistoryRecord(purchase.getSku(), purchase.getPurchaseToken()));
        }
        mainHandler.post(() -> historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType(), STAND_IN_PRICE));
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * Without SKU details: ITEM_UNAVAILABLE. Otherwise the flow "opens" (OK) and ends on the main looper:
     * as cancelled by the user, or, for a SKU a test marked as bought, with that purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails skuDetails = params.getSkuDetails();
        if (skuDetails == null) {
            final BillingResult unavailable = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            mainHandler.post(() -> listener.onPurchasesUpdated(unavailable, null));
            return unavailable;
        }
        final List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : purchases(skuDetails.getType())) {
            if (purchase.getSku().equals(skuDetails.getSku())) {
                bought.add(purchase);
            }
        }
        mainHandler.post(() -> {
            if (bought.isEmpty()) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}
