/*
 * Covers login completion, registration intents, toast text, whether a subscription SKU was found,
 * the restore control's visibility, billing service connection changes and an IntentSender passed
 * back from billingServiceCreated.
 */
package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.IntentSender;

/**
 * Events the subscription model sends to its presenter.
 */
public interface SubscriptionModelListener {

    void subscribeLoginCompleted();

    void onRegistrationActivityCall(Intent intent);

    void onToastShow(String message);

    void handleSubscriptionExists(String skuId);

    void onSubscriptionNotFound();

    void restoreSubscriptionVisibilityChanged(int visibility);

    void onServiceDisconnected();

    void onServiceDied();

    void onServiceConnected();

    void billingServiceCreated(IntentSender intentSender);

    void onServiceNotFound();
}
