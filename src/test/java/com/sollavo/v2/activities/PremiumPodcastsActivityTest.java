/*
 * Tests the premium podcasts page opened as a push deep link. Its two posts are listed, and a tap
 * on one opens the player only once TestPurchases holds a paid subscription for SKU. Until then
 * the tap expands the subscription bottom sheet. A paid subscribe sends the purchase token to the
 * backend, and the tests check it through stored(SUBSCRIPTION_TOKENS). In personalized mode,
 * registration is asked for first, and subscribing carries on when the registration result comes
 * back. Purchases are cleared after each test.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestPurchases;
import com.bralevio.v2.rc.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sollavo.core.models.ShowModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumPodcastsActivityTest extends PageTest {
    private static final String SKU = "sollavo_premium_monthly"; // the premium page's parameter in the backend data

    /**
     * TestPurchases is shared across tests, so clearing it keeps one test's purchase out of the
     * next.
     */
    @After
    public void unpaid() {
        TestPurchases.clear();
    }

    /** The premium page with its posts listed and the billing stand-in's answers in. */
    private static PremiumPodcastsActivity openPremium() throws Exception {
        PremiumPodcastsActivity premium = open("premiumpodcasts", PremiumPodcastsActivity.class).setup().get();
        RecyclerView list = premium.findViewById(R.id.premium_collection_list);
        // Taps must not come before the subscription state is known. Until then, a tap cannot
        // choose between the sheet and the player.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && premium.subscriptionPresenter.isSubscriptionAvailable());
        // measure(0, 0) passes an UNSPECIFIED spec of size 0. The layout then makes holders for
        // both posts so that tap can find them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return premium;
    }

    private static void tap(PremiumPodcastsActivity premium, int position) {
        RecyclerView list = premium.findViewById(R.id.premium_collection_list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling the main looper runs the work the click posted, such as the sheet moving, before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpened(PremiumPodcastsActivity premium, String showId) {
        // This removes the intent from the queue, so calling it twice for one tap finds nothing
        // the second time.
        Intent player = shadowOf(premium).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(showId, ((ShowModel) player.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)).getId());
    }

    private static int sheetState(PremiumPodcastsActivity premium) {
        return BottomSheetBehavior.from(premium.findViewById(R.id.bottomPremiumSubscription)).getState();
    }

    private static void subscribe(PremiumPodcastsActivity premium) {
        premium.findViewById(R.id.subscribeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsRefreshesAndOpensAPostOnlyOnceTheSubscriptionIsPaid() throws Exception {
        PremiumPodcastsActivity premium = openPremium();
        SwipeRefreshLayout refresh = premium.findViewById(R.id.premiumCollectionRefresh);
        // onRefresh is called directly with the spinner already on. The wait ends when the page
        // turns the spinner off after reloading.
        refresh.setRefreshing(true);
        premium.onRefresh();
        waitFor(() -> !refresh.isRefreshing());

        tap(premium, 0);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(premium));
        subscribe(premium); // the billing stand-in answers unpaid: nothing is sent or opened
        // Peeking checks that nothing started without removing anything from the queue.
        assertNull(shadowOf(premium).peekNextStartedActivity());
        assertTrue(backend.stored(BackendServer.SUBSCRIPTION_TOKENS).isEmpty());

        TestPurchases.add(BillingClient.SkuType.SUBS, SKU, "paid-token");
        subscribe(premium);
        // The token reaches the backend asynchronously, so the test waits for the single stored
        // entry before reading it.
        waitFor(() -> backend.stored(BackendServer.SUBSCRIPTION_TOKENS).size() == 1);
        assertEquals("paid-token", backend.stored(BackendServer.SUBSCRIPTION_TOKENS).get(0).optString("purchaseToken"));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(premium));
        assertOpened(premium, "premium-show-1");
        tap(premium, 1);
        assertOpened(premium, "premium-show-2");
    }

    @Test
    public void aSubscriptionPaidBeforeOpensPostsAtOnce() throws Exception {
        TestPurchases.add(BillingClient.SkuType.SUBS, SKU, "paid-token");
        PremiumPodcastsActivity premium = openPremium();
        // Once the log-in button is visible, the tap below opens the post directly, with no sheet
        // step.
        waitFor(() -> premium.findViewById(R.id.logInButton).getVisibility() == View.VISIBLE);
        tap(premium, 0);
        assertOpened(premium, "premium-show-1");
    }

    @Test
    public void inPersonalizedModeSubscribingAsksForRegistrationFirst() throws Exception {
        // The backend is swapped for one with personalizedMode on, so tokens land on that server
        // and not on backend, which is why the check below uses personalized.stored.
        BackendServer personalized = useBackendWith("{\"personalizedMode\": true}");
        PremiumPodcastsActivity premium = openPremium();
        tap(premium, 0);
        subscribe(premium);
        // Registration is started for a result, so it appears in the for-result queue and not
        // among plain started intents.
        ShadowActivity.IntentForResult registration = shadowOf(premium).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());

        // The purchase is added before the result is delivered, so the subscription, resumed after
        // registration, finds it paid and uploads its token.
        TestPurchases.add(BillingClient.SkuType.SUBS, SKU, "paid-token");
        shadowOf(premium).receiveResult(registration.intent, Activity.RESULT_OK, new Intent().setPackage(premium.getPackageName()));
        waitFor(() -> personalized.stored(BackendServer.SUBSCRIPTION_TOKENS).size() == 1);
        assertOpened(premium, "premium-show-1");
    }
}
