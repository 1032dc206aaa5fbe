/*
 * Wraps the Play Billing client so the app can find its subscription SKU, check whether the user
 * already owns it, launch the purchase flow and pass purchase tokens to the server, reporting each
 * outcome to a SubscriptionModelListener. The constructor starts the billing connection. setSKU
 * and setListener must be called before the query methods and callbacks run, because getProductId
 * reads subscriptionId and most result paths call listener. checkSubscription starts an async
 * SKU-details query and a synchronous local purchases check; when nothing is owned, the history
 * callback reruns that check in a final, non-looping mode. Subscribed state is a token kept in
 * PreferenceSettings, and a fixed message string marks "not subscribed". The dialog schedule is a
 * stored millisecond timestamp that reScheduleDialog pushes forward.
 */
package com.sollavo.v2.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Responsible for subscrbtion management.
 * It tells when the Subscription dialog may be shown and checkes if the user has subscribed.
 * It suits for main page , navigation drawer menu and any other.
 * Use it for showing dialog and any info fetching regarding subscription.
 */
public class SubscriptionModelV2 implements SubscriptionModelEvent,
                                            PurchasesUpdatedListener,
                                            BillingClientStateListener,
                                            SkuDetailsResponseListener,
                                            PurchaseHistoryResponseListener
{

    private static final String TAG = "Subscription";
    private Activity activity;

    /**
     * Counts connection attempts, starting with the first one in initBillingBuilder. From 0 it
     * goes to 1 at startup, then 2, 3 and 4 on three disconnects. The next disconnect sees 4 > 3
     * and gives up, so there are four attempts in all.
     */
    private byte serviceConnectionsCount;

    private String subscriptionId;

    /**
     * Holds the owned Purchase found by checkForBoughtSubscription. It is typed Object because
     * sendTokenRequest accepts either a Purchase or a PurchaseHistoryRecord.
     */
    private Object foundSubscription;
    private boolean alreadyAskedSubs;
    /**
     * Reset on each checkForBoughtSubscription call. onSkuDetailsResponse reads it so that the
     * price offer is not sent to a user who already owns the subscription.
     */
    private boolean boughtSubsFound;

    private SubscriptionModelListener listener;
    private RegistrationManager regManager;

    private BillingClient billingClient;
    /**
     * Set only by onSkuDetailsResponse when the configured SKU is returned. While it is non-null,
     * the purchase flow uses full details and the local check skips its not-found report.
     */
    private SkuDetails originalSkuDetails;
    /**
     * Result of the last local purchases query, reused by resoreSubscriptionData when no matching
     * purchase was remembered.
     */
    private Purchase.PurchasesResult purchasesResult;
    private ArrayList<String> querySkus;

    public SubscriptionModelV2(Activity activity, RegistrationManager regManager) {
        foundSubscription = null;
        purchasesResult = null;
        this.regManager = regManager;
        this.activity = activity;
        alreadyAskedSubs = false;
        serviceConnectionsCount = 0;
        initBillingBuilder(activity);
    }

    private String getProductId(){
        return subscriptionId;
    }

    private void initBillingBuilder(Context context) {

        billingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Counting this first attempt means the retry limit in onBillingServiceDisconnected
        // includes it.
        serviceConnectionsCount++;
        billingClient.startConnection(this);
    }




    @Override
    public boolean canShowSubscriptionDialog() {
        // The dialog may show only when a subscription page exists, no token is stored and the
        // scheduled time has passed. Because of short-circuiting, isItEarlyToShow, with its
        // scheduling side effect, runs only when the first two conditions hold.
        return isSubscriptionAvailable() && !isSubscribed() && !isItEarlyToShow();
    }

    @Override
    public void checkForBoughtSubscription(boolean subOnly) {
        // queryPurchases returns synchronously from the billing client's cached purchases of the
        // subscription type.
        purchasesResult = billingClient.queryPurchases(getSkuType());

        boughtSubsFound = false;

        if(purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            if (purchases != null){
                for (Purchase purchase : purchases){
                    //Find user's sub
                    if(TextUtils.equals(purchase.getSku(), getProductId()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                        foundSubscription = purchase;
                        String subToken = purchase.getPurchaseToken();
                        PreferenceSettings.getInstance().setSubsToken(subToken);
                        boughtSubsFound = true;
                        break;
                    }
                }
            }
        }

        // Three outcomes. If found, the restore control is shown. If not found and subOnly is
        // true, an async history query runs, and its callback calls back here with subOnly false.
        // Otherwise, and only if SKU details have not loaded, the not-subscribed marker is stored
        // and not-found is reported.
        if (boughtSubsFound){
            setUserSubscribed(true);
        } else if (subOnly) {
            billingClient.queryPurchaseHistoryAsync(getSkuType(), this);

        }
        else if (originalSkuDetails == null){
            // isSubscribed treats any token starting with this marker as not subscribed, so an
            // empty token and the marker mean the same thing.
            PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
            listener.onSubscriptionNotFound();
        }


    }



    @Override
    public String checkForSubscription(String productCode) {

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(querySkus).setType(getSkuType());

        billingClient.querySkuDetailsAsync(params.build(), this);
        return "";
    }

    @Override
    public void checkSubscription(String productCode) {
        // The async SKU query is started first, then the synchronous purchase check runs. Any
        // exception from either is printed and swallowed, so callers see no error.
        try {
            checkForSubscription(productCode);
            checkForBoughtSubscription(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Spanned fetchSubscriptionDescription(){
        Spanned subscriptionDescription;
        // FROM_HTML_MODE_COMPACT exists only from API 24 (N). Older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            subscriptionDescription = Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms(),
                    Html.FROM_HTML_MODE_COMPACT
                                                  );
        }
        else {
            subscriptionDescription = Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms());
        }

        return subscriptionDescription;
    }

    @Override
    public String getDialogTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscription_page_title);
    }

    @Override
    public String getMessage() {
        return LocaleUtils.getInstance().getString(R.string.subscription_description);
    }

    @Override
    public String getNegativeButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
    }

    @Override
    public String getPositiveButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscribe_button_title);
    }


    @Override
    public boolean isItEarlyToShow() {
        // Returns true, meaning too early, when no time is stored, after storing a time three days
        // ahead. Otherwise it returns false once now reaches the stored time. For example, a
        // stored time of yesterday gives compareTo >= 0, so the result is false and the dialog may
        // show.
        boolean shouldShow = true;
        if (PreferenceSettings.getInstance().getDialogFiringTime() == 0 ){
            reScheduleDialog();
            shouldShow = true;
        }else {
            Calendar now = Calendar.getInstance();
            Calendar timeToShow = Calendar.getInstance();
            timeToShow.setTimeInMillis(PreferenceSettings.getInstance().getDialogFiringTime());
            if (now.compareTo(timeToShow) >= 0){
                shouldShow = false;
            }
        }
        return shouldShow;
    }

    @Override
    public boolean isSubscribed() {
        String token = PreferenceSettings.getInstance().getSubsToken();
        // Only local state is checked. Any stored token other than empty or marker-prefixed counts
        // as subscribed.
        return !TextUtils.isEmpty(token) && !token.startsWith("You are not subscribed yet");
    }

    @Override
    public boolean isSubscriptionAvailable(){


        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();

        // Stays false when client features or the pages model are missing. It becomes true at the
        // first page of type SUBSCRIPTION.
        boolean subscriptionAvailable = false;
        //Check if we have subscription page in the list of pages.
        if (featuresModel != null) {
            if (featuresModel.getPagesModel() != null){
                for (PageModel page : featuresModel.getPagesModel().getPages()) {
                    if (page.getType() == PageModel.Type.SUBSCRIPTION) {
                        subscriptionAvailable = true;
                        break;
                    }
                }
            }
        }
        return subscriptionAvailable;

    }

    @Override
    public boolean isSubscriptionExists() {
        // True once SKU details have loaded or an owned purchase has been found, whichever comes
        // first.
        return originalSkuDetails != null || foundSubscription != null;
    }

    @Override
    public boolean isVendingAppInstalled() {

        boolean isAppEnabled;
        try {
            PackageManager packageManager = SollavoApplication.getAppContext().getPackageManager();
            // getApplicationInfo throws when the package is not installed. The catch turns that
            // into false, and a disabled install also yields false through appInfo.enabled.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(getBillingPackage(), 0);
            isAppEnabled = appInfo.enabled;
        } catch (Exception e) {
            Logger.logE("Subscription: failed to get app info" , e);
            isAppEnabled = false;
        }

        return isAppEnabled;
    }

    @Override
    public void logInPressed() {
        listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
    }

    @Override
    public void makeBillingRequest(String clientCode){

        AnalyticsHelper.subscribeButtonClick();

        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
        // With loaded details the normal purchase flow is launched. Without them, only the stored
        // product id is passed, as the old SKU.
        if (originalSkuDetails != null) {
            paramsBuilder.setSkuDetails(originalSkuDetails);
        }
        else {
            paramsBuilder.setOldSku(getProductId());
        }
        // The purchase outcome does not come from this call; it arrives later in
        // onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, paramsBuilder.build());
        result.getResponseCode();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Activity for result delivered from Login page (request code 152).
        if (requestCode == 152 && resultCode == Activity.RESULT_OK) {

            if(data != null) {
                // The package of the returned intent is used first, and the extra is read only
                // when that is empty.
                String clientCode = data.getPackage();
                if (TextUtils.isEmpty(clientCode)) {
                    // legacy code.
                    clientCode = data.getStringExtra("appPaCkaGe");
                }

                // A logged-in user with no stored token and no owned purchase is sent to the
                // purchase flow. Otherwise the known purchase token is sent to the server.
                if (!isSubscribed() && foundSubscription == null) {

                    Logger.logD("SubscriptionUser logged in, but not subscribed. Call billing request");
                    makeBillingRequest(clientCode);
                } else {
                    resoreSubscriptionData();
                    Logger.logD("SubscriptionUser subscribed and logged in");
                }

            }

        }
        else if (requestCode == 152 && resultCode == 0){
            listener.onToastShow("Authorization is required to not loose your subscription");
        }

    }

    @Override
    public void onBillingServiceDisconnected() {
        // After four attempts the listener is told, and the client reference is dropped instead of
        // reconnecting again.
        if (serviceConnectionsCount > 3){
            listener.onServiceDisconnected();
            billingClient = null;
        }
        else {
            serviceConnectionsCount++;
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only an OK setup result is reported. Any other code produces no listener call.
        if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
            listener.onServiceConnected();
        }
    }


    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult,
                                          List<PurchaseHistoryRecord> purchasesHistoryList) {
            // The history list and result code are not examined. Rerunning the local check with
            // subOnly false ends the chain, so it cannot start another history query.
            checkForBoughtSubscription(false);

    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        // Each completed purchase of the configured SKU is sent to the server, which also stores
        // its token locally. Purchases of other SKUs are ignored.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){

            Logger.logD(TAG + ": onPurchasesUpdated(). Purchase competed.");
            for (Purchase purchase : purchases){
                if(TextUtils.equals(purchase.getSku(), this.subscriptionId)){
                    sendTokenRequest(purchase);
                }
            }
        }
        else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            Logger.logD(TAG + ": onPurchasesUpdated(). Purchase canceled by user.");
        }
        else {
            listener.onToastShow("Subscription not available for this product");
            Logger.logD(TAG + ": onPurchasesUpdated(). Unknown response code.");
            listener.onSubscriptionNotFound();
        }

    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        boolean skuSearchList = false;
        // The loop stops at the first detail whose SKU matches. The price string is formatted into
        // the localized description, which expects one placeholder; for a price of 1.99, that text
        // replaces the placeholder.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null){
            for (SkuDetails skuDetails : skuDetailsList){
                if (skuDetails.getSku().equals(getProductId())){
                    skuSearchList = true;
                    originalSkuDetails = skuDetails;
                    Logger.logD(TAG + ": onSkuDetailsResponse() Subscription available");

                    String descriptionMsg = LocaleUtils.getInstance().getString(R.string.subscription_description_new);
                    String connectedText = originalSkuDetails.getPrice();
                    if(!isSubscribed() && !boughtSubsFound){
                        listener.handleSubscriptionExists(String.format(descriptionMsg , connectedText));
                    }

                    break;
                }
            }
        }
        // Not found is reported on a failed query or a missing SKU, but only while no token is
        // stored.
        if (!skuSearchList && !isSubscribed()){
            listener.onSubscriptionNotFound();
        }
    }

    @Override
    public void reScheduleDialog() {
        // Three days is the default postponement used when no schedule exists yet.
        int days = 3;
        reScheduleDialog(days);
    }

    @Override
    public void resoreSubscriptionData() {

        // The purchase remembered by the last local check is preferred. Otherwise the last query
        // result is scanned for the configured SKU, without checking purchase state. If neither
        // exists, the method only logs.
        if (foundSubscription != null) {
            Logger.logD("SubscriptionSubscription found. Make restoring.");
            // If purchase found then perform restore of it.
            sendTokenRequest(foundSubscription);
        }
        else {
            // Subscription not found. Get it from all purchases if we have it.
            Logger.logD("SubscriptionSubscription NOT found. Try to get Subscription");
            if (purchasesResult != null && purchasesResult.getPurchasesList() != null){
                // An exception while scanning is logged, and nothing is sent.
                try {
                    Logger.logD("SubscriptionList of all available purchases found. List each");
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        Logger.logD("SubscriptionPURCHASE: " + purchase.getSku());
                        if (purchase.getSku().equals(getProductId())){
                            Logger.logD("SubscriptionNeeded purchase found/ Send token to server");
                            sendTokenRequest(purchase);
                            break;
                        }
                    }
                }
                catch (Exception e){
                    Logger.logD("SubscriptionSomething wrong during getting purchases" , e);
                }

            }
            else {
                Logger.logD("SubscriptionPurchaseResult is empty :(");
            }
        }
    }

    @Override
    public void restoreSubscription() {

        PageFeatureModel subscriptionFeature = SollavoDataStore.getInstance().getClientFeatures();
        // In personalized mode an unregistered user is sent to registration first, and restoring
        // is not attempted yet.
        if(subscriptionFeature != null && subscriptionFeature.isPersonalizedMode() && !regManager.isRegistered()){
            Logger.logD("SubscriptionPersonalized mode and user not registered. Ask for login page");
            alreadyAskedSubs = true;
            listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
        }
        else {
            resoreSubscriptionData();
            Logger.logD("Subscription Subscription restored");
        }
    }

    /*
    purchase can be instance of eaither Purchase or PurchaseHistoryRecord.
     */
    @Override
    public void sendTokenRequest(Object purchaseInfo) {

        String sku = null;
        String token = null;

        // Any other type leaves sku and token null, so no request is sent.
        if (purchaseInfo instanceof Purchase){
            Purchase purchase = (Purchase)purchaseInfo;
            sku = purchase.getSku();
            token = purchase.getPurchaseToken();
            Logger.logD("SubscriptionCurrent purchase is Purchase. sku is " + sku);
        }
        else if (purchaseInfo instanceof  PurchaseHistoryRecord){
            PurchaseHistoryRecord record  = (PurchaseHistoryRecord)purchaseInfo;
            sku = record.getSku();
            token = record.getPurchaseToken();
            Logger.logD("SubscriptionCurrent purchase is PurchaseHistoryRecord. sku is " + sku);
        }

        // Both values must be non-empty. The token is stored before the request is sent, so
        // isSubscribed turns true without waiting for the server. The client features are
        // requested with a true flag before the request is sent.
        if(!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(token)) {

            ModelRequest request = new SubscribeTokenRequest(token, regManager.getUserEmail());
            SollavoDataStore.getInstance().getClientFeatures(true);
            PreferenceSettings.getInstance().setSubsToken(token);

            Log.d(TAG, "Success got result for " + sku + " product id. Token stored successfully");
            request.send();
        }


        // The listener is notified even when no token was sent.
        listener.subscribeLoginCompleted();

    }





    @Override
    public void setListener(SubscriptionModelListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSKU(String subscriptionSKU) {
        // The single-element query list is rebuilt on every call, so the latest SKU replaces the
        // previous one.
        this.subscriptionId = subscriptionSKU;
        querySkus = new ArrayList<>();
        querySkus.add(subscriptionSKU);
    }

    @Override
    public void setUserSubscribed(boolean isSubscribed) {
        // INVISIBLE, not GONE, so the control keeps its layout space when hidden.
        int visibility = isSubscribed ? View.VISIBLE : View.INVISIBLE;
        listener.restoreSubscriptionVisibilityChanged(visibility);
    }

    @Override
    public void subscribePressed(String clientCode) {
        PageFeatureModel subscriptionFeature = SollavoDataStore.getInstance().getClientFeatures();
        // Same registration gate as restoreSubscription. A registered user, or one outside
        // personalized mode, goes straight to the purchase flow.
        if(subscriptionFeature != null && subscriptionFeature.isPersonalizedMode() && !regManager.isRegistered()){
            alreadyAskedSubs = true;
            listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
        }
        else {
            makeBillingRequest(clientCode);
            Logger.logD("User registered. subscription can be lost");
        }
    }




    @Override
    public String translateString(String key) {
        return LocaleUtils.getInstance().getString(key);
    }

    @Override
    public void reScheduleDialog(int days) {
        Calendar newTimeToShow = Calendar.getInstance();
        // Adds calendar days to the current local time, so 3 gives the same time of day three days
        // later. It is stored as epoch milliseconds for isItEarlyToShow.
        newTimeToShow.add(Calendar.DAY_OF_MONTH, days);
        PreferenceSettings.getInstance().setDialogFiringTime(newTimeToShow.getTimeInMillis());
    }

    private String getSkuType(){
        // Every purchase, history and SKU query in this class uses the subscription type.
        return BillingClient.SkuType.SUBS;
    }

    @Override
    public String getBillingAction() {
        return "com.android.vending.billing.InAppBillingService.BIND";
    }

    @Override
    public String getBillingPackage() {
        // isVendingAppInstalled checks this package name.
        return "com.android.vending";
    }

    @Override
    public ServiceConnection getConnectionService() {
        // Always returns null.
        return null;
    }

}
