package com.sollavo.v2.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.models.PremiumPodcastModel;
import com.sollavo.v2.models.SubscriptionModelV2;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Premium collection screen: lists paid posts and drives a subscription bottom sheet that expands
 * when an unsubscribed user picks a post.
 */
public class PremiumPodcastsActivity extends TrackableActivity implements GenericListAdapter.GenericListListener,
        PremiumPodcastPresenter.PremiumPodcastListener, SubscriptionPresenter.OnSubscriptionEventsListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "PREMIUM_ONDEMAND:";
    PremiumPodcastPresenter premiumPresenter;
    SubscriptionPresenter subscriptionPresenter;
    GenericListAdapter premiumListAdapter;
    TextView premiumTitle;
    TextView premiumSubtitle;
    TextView subscribeToTitle;
    TextView subscribeToDescription;
    TextView subscribeToStationName;
    SimpleDraweeView premiumImage;
    RecyclerView premiumList;
    ImageView exitPodcasts;
    ImageView exitSubscription;
    ProgressBar premiumLoadingIndicator;
    MaterialButton subscribeButton;
    MaterialButton logInButton;
    BottomSheetBehavior bottomSubscription;
    View topImageShadow;
    SwipeRefreshLayout premiumRefresh;
    boolean isSubtitleRecalculated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_podcasts);
        initViews();
        setListeners();
        // Registered once here; the flag inside means the subtitle is measured only on the first
        // layout pass.
        setupGlobalLayoutListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start: presenters and adapter are created only if missing, but parameters,
        // texts, the list request and the billing connection are redone each time.
        setupViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors setupViews in onStart: the presenter is torn down and billing disconnected, to
        // be reconnected on the next start.
        if (premiumPresenter != null){ premiumPresenter.destroy();}
        if (subscriptionPresenter != null){ subscriptionPresenter.tryToDisconnectFromBillingService(true);}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 111 (billing purchase flow) and 152 (registration) both come back here to
        // the subscription presenter.
        subscriptionPresenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void retryMainModelRequest() {
        if (premiumPresenter != null){premiumPresenter.requestPremiumShows();}
    }

    private void setupViews() {
        createInstances();
        Logger.logD(TAG + " Setup RecyclerView");
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        premiumList.setLayoutManager(manager);
        premiumList.setAdapter(premiumListAdapter);
        Logger.logD(TAG + " PremiumPodcastPresenter. setup view");
        // The presenter reads its parameters from the intent extras, so they must be set before
        // the texts, image and request calls below.
        premiumPresenter.setParams(convertIntentToMap());
        premiumPresenter.fillText();
        premiumPresenter.loadImage(premiumImage.getController());
        premiumPresenter.requestPremiumShows();
        premiumPresenter.setUpGravity();
        premiumPresenter.fetchHTMLDescription();
        Logger.logD(TAG + " Setup Subscription Presenter");
        // The SKU comes from the premium presenter's parameters, so this must follow setParams.
        subscriptionPresenter.putSKUId(premiumPresenter.getSkuName());
        subscriptionPresenter.tryToConnectToBillingService(true);
        subscribeToStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
        setToolbarTitle(premiumPresenter.getToolbarTitle());
        subscribeToTitle.setText(LocaleUtils.getInstance().getString(R.string.premium_subscription_title));
        logInButton.setText(LocaleUtils.getInstance().getString(R.string.registration_login));
        subscribeButton.setText(LocaleUtils.getInstance().getString(R.string.subscribe_button_title));
    }

    private void initViews() {
        Logger.logD(TAG + " Init all views");
        premiumImage = findViewById(R.id.premium_collection_image);
        premiumTitle = findViewById(R.id.premium_collection_title);
        premiumSubtitle = findViewById(R.id.premium_collection_description);
        premiumList = findViewById(R.id.premium_collection_list);
        exitPodcasts = findViewById(R.id.exit_premium_podcasts);
        premiumLoadingIndicator = findViewById(R.id.premiumLoading);
        subscribeToTitle = findViewById(R.id.subscribeToTitle);
        subscribeToDescription = findViewById(R.id.subscriptionDescription);
        subscribeToStationName = findViewById(R.id.subscribeToStationName);
        subscribeButton = findViewById(R.id.subscribeButton);
        logInButton = findViewById(R.id.logInButton);
        exitSubscription = findViewById(R.id.exitSubscription);
        bottomSubscription = BottomSheetBehavior.from(findViewById(R.id.bottomPremiumSubscription));
        topImageShadow = findViewById(R.id.topImageShadow);
        premiumRefresh = findViewById(R.id.premiumCollectionRefresh);
    }

    /**
     * Lazy creation keeps one adapter and subscription presenter across stop/start cycles instead
     * of rebuilding them.
     */
    private void createInstances(){
        if (premiumListAdapter == null) {
            Logger.logD(TAG + " Generic List Adapter is null. Create new instance");
            premiumListAdapter = new GenericListAdapter(this, -1, null, PageModel.Type.PODCAST, this);
        }
        if (subscriptionPresenter == null) {
            Logger.logD(TAG + " Subscription Presenter is null. Create new instance");
            subscriptionPresenter = new SubscriptionPresenter(this,
                    new SubscriptionModelV2(this, RegistrationManager.getInstance(this)), this);
        }
        if (premiumPresenter == null) {
            Logger.logD(TAG + " PremiumPodcast Presenter is null. Create new instance");
            premiumPresenter = new PremiumPodcastPresenter(new PremiumPodcastModel(RegistrationManager.getInstance(this)), this);
        }
    }

    private void setListeners(){
        exitPodcasts.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        logInButton.setOnClickListener(this);
        exitSubscription.setOnClickListener(this);
        premiumRefresh.setOnRefreshListener(this);
    }

    private void setupGlobalLayoutListener(){
        premiumSubtitle.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    // The listener stays attached; the flag stops checkMoreVisibility from running
                    // on later layouts, where the subtitle text may already have been shortened.
                    if (!isSubtitleRecalculated) {
                        Logger.logD(TAG + " Global Layout Listener triggered");
                        // getLayout can still be null if the text has not been laid out.
                        premiumPresenter.checkMoreVisibility(premiumSubtitle.getLayout());
                        isSubtitleRecalculated = true;
                    }});
    }

    @Override
    public void pageNotValid() {
        finish();
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
        startActivityForResult(intent, 152);
    }

    @Override
    public void gravityChanged(int gravity) {
        premiumTitle.setGravity(gravity);
        premiumSubtitle.setGravity(gravity);
    }

    @Override
    public void fillTheTitles(String title, String subtitle) {
        premiumTitle.setText(title);
        premiumSubtitle.setText(subtitle);
    }

    @Override
    public void preparedToLoadImage(DraweeController controller, GenericDraweeHierarchy hierarchy) {
        premiumPresenter.LogD("Image is not empty. Try to load Image");
        premiumImage.setVisibility(View.VISIBLE);
        topImageShadow.setVisibility(View.VISIBLE);
        premiumImage.setHierarchy(hierarchy);
        premiumImage.setController(controller);
        getToolbar().setVisibility(View.GONE);
    }

    @Override
    public void failedToLoadImage() {
        premiumPresenter.LogD("Image is empty. Hide it");
        premiumImage.setVisibility(View.GONE);
        topImageShadow.setVisibility(View.GONE);
        getToolbar().setVisibility(View.VISIBLE);
    }

    @Override
    public void restoreChanged(int variantAttr) {
        // Posted to the UI thread because the subscription callback may arrive on another thread.
        runOnUiThread(() -> {
            // Login and subscribe buttons are shown exclusively: a VISIBLE login button hides the
            // subscribe button and vice versa.
            int subscribeButtonVariant = variantAttr == View.VISIBLE ? View.GONE : View.VISIBLE;
            if (variantAttr == View.VISIBLE){
                premiumPresenter.fetchHTMLDescription();
            }
            subscribeButton.setVisibility(subscribeButtonVariant);
            logInButton.setVisibility(variantAttr);
        });
    }

    @Override
    public void htmlDescriptionFetched(Spanned spanned) {
        subscribeToDescription.setText(spanned);
        subscribeToDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void fetchedPremiumPosts(ArrayList<PostModel> items) {
        // A shallow copy is handed to the adapter so later changes to the presenter's list do not
        // alter the shown rows.
        premiumListAdapter.setItems((ArrayList)items.clone());
        premiumLoadingIndicator.setVisibility(View.GONE);
        premiumRefresh.setRefreshing(false);
    }

    @Override
    public void failedToFetchPremiumPosts() {
        premiumLoadingIndicator.setVisibility(View.GONE);
        premiumRefresh.setRefreshing(false);
        showErrorMessage(premiumPresenter.getErrorMessage());
    }

    @Override
    public void showToast(String message) {
    }

    @Override
    public void subscribeLoginCompleted() {
        Logger.logD(TAG + " subscription token sent to server");
        bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // After a successful subscription or login the sheet closes and the item the user chose is
        // opened as subscribed.
        premiumPresenter.handleSelectedItem(true);
    }

    @Override
    public void onToastShow(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openSelectedPost(Bundle args) {
        Intent intent = new Intent(this, ExpandedPlayerActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void onItemClick(Model model, View view, int position) {
        Logger.logD(TAG + "Premium Item Clicked: (model, view, position)");
        // Access depends on the current subscription state; an unsubscribed user gets the bottom
        // sheet through userNotSubscribed.
        premiumPresenter.handleItemPressed(subscriptionPresenter.isUserSubscribed(), (PostModel) model);
    }

    @Override
    public void onItemClick(Model model, int position) {
        Logger.logD(TAG + "Premium Item Clicked: (model, position)");
    }

    @Override
    public void setPodcastsResult(String modelResult) {
    }

    @Override
    public void onCloseItemSetup(int iconRes) {
        exitPodcasts.setImageResource(iconRes);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.exit_premium_podcasts:
                finish();
                break;
            case R.id.subscribeButton:
                Logger.logD(TAG + "Premium podcasts. Subscribe Button Pressed");
                subscriptionPresenter.handleSubscriptionPressed(getPackageName());
                break;
            case R.id.logInButton:
                subscriptionPresenter.handleLogInPressed();
                break;
            case R.id.exitSubscription:
                bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            default:
                break;
        }
    }

    /**
     * Only string-valued extras are copied; extras of other types yield null from getString and
     * are dropped.
     */
    private Map<String, String> convertIntentToMap(){
        Map<String, String> map = new HashMap<>();
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                if (value != null) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    @Override
    public void bindBillingService(Intent serviceIntent, ServiceConnection serviceConnection, int flags) {
        bindService(serviceIntent, serviceConnection, flags);
    }

    @Override
    public void unbindBillingService(ServiceConnection serviceConnection) {
        unbindService(serviceConnection);
    }

    @Override
    public void onServiceConnected() {
        // Checking for an existing subscription waits for the billing service to connect; the
        // result collapses the sheet or disables subscribing.
        subscriptionPresenter.checkSubscriptionExists(getPackageName());
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public void onServiceDied() {
    }

    @Override
    public void onServiceNotFound() {
        // Goes through showToast, whose body is empty, so nothing is shown to the user.
        showToast("Your Device Doesn't Support In-App billing");
    }

    @Override
    public void billingServiceCreated(IntentSender intentSender) {
        try {
            // Code 111 lets onActivityResult pass the purchase result to the subscription
            // presenter.
            startIntentSenderForResult(intentSender, 111, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.logE(TAG + ":ERROR to startIntentSenderForResult()", e);
        }
    }

    @Override
    public void onSubscriptionFound(String subscriptionToken) {
        Logger.logD(TAG + " Subscription found. No need to open subscription bottom sheet");
        bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onSubscribePressed() {

    }

    @Override
    public void onSubscriptionNotFound() {
        subscribeToDescription.setText(LocaleUtils.getInstance().getString(R.string.subscription_not_available));
        // With no product available the description is replaced and the subscribe button stays
        // disabled for the rest of this activity's life.
        subscribeButton.setEnabled(false);
    }

    @Override
    public void onSubtitleChanged(CharSequence changedText) {
        premiumSubtitle.setText(changedText);
        premiumSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void userNotSubscribed() {
        bottomSubscription.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void moreClick() {
        premiumPresenter.onMoreButtonClick(this, premiumPresenter.getSubtitle());
    }

    @Override
    public void onRefresh() {
        if (premiumPresenter != null){premiumPresenter.requestPremiumShows();}
    }
}
