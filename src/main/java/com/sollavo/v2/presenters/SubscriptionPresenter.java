/*
 * Connects a subscription model to the screen that displays it. Calls from the screen go to the
 * SubscriptionModelEvent. The presenter registers itself as the model's listener and passes each
 * model callback on to an OnSubscriptionEventsListener. It also runs a delayed subscription
 * dialog: a Timer fires after a random delay, checks on its own thread that the app is in the
 * foreground and the model allows the dialog, then builds and shows the dialog on the main thread.
 * Binding to the billing service is delegated: the presenter builds the bind intent from model
 * values, and the listener does the actual bind or unbind.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SubscriptionPresenter implements SubscriptionModelListener {

    /**
     * Callbacks the hosting screen implements; the presenter calls them for model events, billing
     * binding and the dialog's positive button.
     */
    public interface OnSubscriptionEventsListener {

        void subscribeLoginCompleted();

        void restoreChanged(int restoreSubsctionVisibility);

        void bindBillingService(Intent intent, ServiceConnection connection, int flag);

        void onServiceNotFound();

        void onServiceDied();

        void unbindBillingService(ServiceConnection connection);

        void billingServiceCreated(IntentSender intentSender);

        void onRegistrationActivityCall(Intent intent);

        void onToastShow(String message);

        void onSubscriptionFound(String subscriptionId);

        void onSubscriptionNotFound();

        void onServiceConnected();

        void onServiceDisconnected();

        void onSubscribePressed();
    }

    private static final String TAG = "SubscriptionActivity";

    public static final int BILLING_REQUEST_CODE = 111;

    private SubscriptionModelEvent model;

    private OnSubscriptionEventsListener listener;

    private Context context;

    /**
     * Created again for each request, and abortFiringTheDialog cancels and nulls it, so each
     * presenter has at most one pending dialog task.
     */
    private Timer fireDialogTimer;

    private TimerTask timerTask;

    private AlertDialog dialog;

    private DialogInterface.OnClickListener dialogListener;

    private String skuId;

    public SubscriptionPresenter(Context context, SubscriptionModelEvent model, OnSubscriptionEventsListener listener) {
        this.model = model;
        // From here on the model's callbacks arrive at this presenter and are forwarded by the
        // listener methods at the end.
        this.model.setListener(this);
        this.listener = listener;
        this.context = context;
    }

    public void requestToShowDialogIfNeeded() {
        // Cancels any earlier timer and dismisses a showing dialog first, so repeated calls
        // restart the countdown instead of stacking dialogs.
        abortFiringTheDialog();
        if (fireDialogTimer == null) {
            fireDialogTimer = new Timer();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread, so the foreground check and the model's permission
                // are read when the delay expires, not when it was scheduled; if either fails,
                // nothing is shown and nothing is rescheduled here.
                if (GcmRegisterUtils.checkAppInForeground(context) && canBeShown()) {
                    // Dialogs must be built and shown on the main thread, hence the post to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(SubscriptionPresenter.this.context);
                            dialog.show();
                        }
                    });

                }
            }
        };
        fireDialogTimer.schedule(timerTask, generateRandomTime());
    }

    public boolean canBeShown() {
        return model.canShowSubscriptionDialog();
    }

    private void createDialog(Context context) {
        // A fresh click listener is built for each dialog, and both buttons share it.
        createDialogListener();
        dialog = new AlertDialog.Builder(context)
                .setTitle(model.getDialogTitle())
                .setMessage(model.getMessage())
                .setPositiveButton(model.getPositiveButtonTitle(), dialogListener)
                .setNegativeButton(model.getNegativeButtonTitle(), dialogListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with back or an outside touch reschedules through the model,
                        // the same as a button press.
                        model.reScheduleDialog();
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private void createDialogListener() {
        dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button notifies the screen; both buttons then reschedule
                // through the model and dismiss.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    if (listener != null) {
                        listener.onSubscribePressed();
                    }
                }
                model.reScheduleDialog();
                dialog.dismiss();
            }
        };
    }

    private int generateRandomTime() {
        Random generator = new Random();
        // nextInt(45_000) returns 0 to 44 999, so the delay is 15 000 to 59 999 ms; for example, a
        // draw of 30 000 gives a 45 000 ms delay.
        return generator.nextInt(45_000) + 15_000; // random from 15 to 60 sec
    }

    private void removeDialogIfExists() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void abortFiringTheDialog() {
        removeDialogIfExists();
        if (fireDialogTimer != null) {
            // cancel drops the pending task and purge clears cancelled tasks from the queue.
            // Nulling the field makes the next request create a new Timer, because a cancelled
            // Timer throws if asked to schedule again.
            fireDialogTimer.cancel();
            fireDialogTimer.purge();
            fireDialogTimer = null;
        }
    }

    public void checkSubscriptionExists(String packageId) {
        // Starts a new thread on every call and lowers it to background priority, so the model's
        // check does not run on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                model.checkSubscription(packageId);
            }
        }).start();
    }

    public void tryToConnectToBillingService(boolean isBound) {
        // With no vending app installed the screen hears that the service was not found; when it
        // is installed but already bound, nothing happens.
        if (model.isVendingAppInstalled()) {
            if (!isBound) {
                // The bind intent is explicit: the model supplies the action and the package, and
                // the listener binds with BIND_AUTO_CREATE using the model's ServiceConnection.
                Intent serviceIntent =
                        new Intent(model.getBillingAction());
                serviceIntent.setPackage(model.getBillingPackage());
                listener.bindBillingService(serviceIntent, model.getConnectionService(), Context.BIND_AUTO_CREATE);
            }
        } else {
            listener.onServiceNotFound();
        }
    }

    public void tryToDisconnectFromBillingService(boolean isBound) {
        if (!isBound) {
            listener.unbindBillingService(model.getConnectionService());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        model.onActivityResult(requestCode, resultCode, data);
    }

    public Spanned fetchSubscriptionDescription() {
        return model.fetchSubscriptionDescription();
    }

    public void handleLogInPressed() {
        model.logInPressed();
    }

    public void getTranslation(TextView label, boolean needFormat) {
        // The label's current text is the lookup key, so the label must still hold the
        // untranslated string when this is called.
        String translation = model.translateString(label.getText().toString());
        if (needFormat) {
            // With needFormat, the first format argument is filled with an empty string; a
            // translation of "Price: %s" becomes "Price: ".
            label.setText(String.format(translation, ""));
        } else {
            label.setText(translation);
        }
    }

    public void handleSubscriptionPressed(String sku) {
        model.subscribePressed(sku);
    }

    //proxied methods
    public void startBuillingRequest(String sku) {
        model.makeBillingRequest(sku);
    }

    public boolean isSubscriptionAvailable() {
        return model.isSubscriptionExists();
    }

    public boolean isUserSubscribed() {
        return model.isSubscribed();
    }

    public void putSKUId(String skuId) {
        this.skuId = skuId;
        model.setSKU(this.skuId);
    }

    public void rescheduleDialog(int time) {
        // Drops any pending or showing dialog before handing the new delay to the model.
        abortFiringTheDialog();
        model.reScheduleDialog(time);
    }

    public void restoreSubscription() {
        model.restoreSubscription();
    }

    //model listener methods
    @Override
    public void subscribeLoginCompleted() {
        // Each model callback below is passed straight to the screen listener.
        // handleSubscriptionExists maps to onSubscriptionFound, and
        // restoreSubscriptionVisibilityChanged maps to restoreChanged.
        listener.subscribeLoginCompleted();
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
        listener.onRegistrationActivityCall(intent);
    }

    @Override
    public void onToastShow(String message) {
        listener.onToastShow(message);
    }

    @Override
    public void handleSubscriptionExists(String skuId) {
        listener.onSubscriptionFound(skuId);
    }

    @Override
    public void onSubscriptionNotFound() {
        listener.onSubscriptionNotFound();
    }

    @Override
    public void restoreSubscriptionVisibilityChanged(int visibility) {
        listener.restoreChanged(visibility);
    }

    @Override
    public void onServiceDisconnected() {
        listener.onServiceDisconnected();
    }

    @Override
    public void onServiceDied() {
        listener.onServiceDied();
    }

    @Override
    public void onServiceConnected() {
        listener.onServiceConnected();
    }

    @Override
    public void billingServiceCreated(IntentSender intentSender) {
        listener.billingServiceCreated(intentSender);
    }

    @Override
    public void onServiceNotFound() {
        listener.onServiceNotFound();
    }

}
