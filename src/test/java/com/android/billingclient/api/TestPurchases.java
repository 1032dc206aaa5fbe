package com.android.billingclient.api;

/** Test code only: marks SKUs as bought in the billing stand-in, which otherwise answers unpaid. */
public class TestPurchases {
    public static void add(String skuType, String sku, String purchaseToken) {
        synchronized (BillingClient.testPurchases) {
            BillingClient.testPurchases.add(new Purchase(skuType, sku, purchaseToken, Purchase.PurchaseState.PURCHASED));
        }
    }

    public static void clear() {
        synchronized (BillingClient.testPurchases) {
            BillingClient.testPurchases.clear();
        }
    }
}
