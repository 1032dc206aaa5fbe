package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.ServiceConnection;
import android.text.Spanned;

/**
 * Subscription model as the presenter sees it: dialog texts and timing, subscription state, billing
 * requests and the registration round trip.
 */
public interface SubscriptionModelEvent {

    void setListener(SubscriptionModelListener listener);

    boolean canShowSubscriptionDialog();

    void checkForBoughtSubscription(boolean subOnly);

    String checkForSubscription(String productCode);

    void checkSubscription(String productCode);

    Spanned fetchSubscriptionDescription();

    String getDialogTitle();

    String getMessage();

    String getNegativeButtonTitle();

    String getPositiveButtonTitle();

    boolean isItEarlyToShow();

    boolean isSubscribed();

    /**
     * True when a SUBSCRIPTION page is configured; not the same as isSubscriptionExists.
     */
    boolean isSubscriptionAvailable();

    /**
     * True when the product details or an owned purchase were found.
     */
    boolean isSubscriptionExists();

    boolean isVendingAppInstalled();

    void logInPressed();

    void makeBillingRequest(String clientCode);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void reScheduleDialog();

    void resoreSubscriptionData();

    void restoreSubscription();

    /**
     * @param purchaseInfo a Purchase or a PurchaseHistoryRecord
     */
    void sendTokenRequest(Object purchaseInfo);

    void setSKU(String subscriptionSKU);

    void setUserSubscribed(boolean isSubscribed);

    void subscribePressed(String clientCode);

    String translateString(String key);

    void reScheduleDialog(int days);

    String getBillingAction();

    String getBillingPackage();

    ServiceConnection getConnectionService();
}
