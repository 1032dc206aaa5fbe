/*
 * Implements every callback of the presenter's event listener with an empty body, so each event is
 * accepted and ignored. It can be passed wherever a listener is required, or subclassed to
 * override only the callbacks that matter. Because bindBillingService and unbindBillingService do
 * nothing here, a presenter using this listener as it stands never binds to a billing service.
 */
package com.sollavo.v2.utils;

import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;

import com.sollavo.v2.presenters.SubscriptionPresenter;

public class SubsciptionEventImpl implements SubscriptionPresenter.OnSubscriptionEventsListener {

    @Override
    public void subscribeLoginCompleted() {

    }

    @Override
    public void restoreChanged(int restoreSubsctionVisibility) {

    }

    @Override
    public void bindBillingService(Intent intent, ServiceConnection connection, int flag) {

    }

    @Override
    public void onServiceNotFound() {

    }

    @Override
    public void onServiceDied() {

    }

    @Override
    public void unbindBillingService(ServiceConnection connection) {

    }

    @Override
    public void billingServiceCreated(IntentSender intentSender) {

    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {

    }

    @Override
    public void onToastShow(String message) {

    }

    @Override
    public void onSubscriptionFound(String subscriptionId) {

    }

    @Override
    public void onSubscriptionNotFound() {

    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onSubscribePressed() {

    }
}
