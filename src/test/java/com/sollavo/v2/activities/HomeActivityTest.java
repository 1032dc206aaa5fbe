/*
 * Tests the home feed, reached either from the splash launcher through the expanded player's
 * drawer or from a push deep link opened by PageTest.open. Activities built through show are set
 * up and kept in screens, so closeScreens destroys them after each test. feed waits for the
 * backend's items and then lays the list out at a fixed size, which lets row find the view
 * holders. Each tap or long press is checked by reading the next intent the activity started from
 * its Robolectric shadow.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.adapter.HomeAdapter;
import com.sollavo.v2.view.HeroView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home feed as the app opens it: the home player's drawer, or a push deep link {"page": "home"}. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends PageTest {
    /**
     * Holds the controllers of activities built through show, in the order they were built, so
     * teardown can destroy each one.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.destroy(); // ends the subscription prompt's timers
        }
    }

    /**
     * Runs setup, which creates, starts and resumes the activity. It records the controller before
     * returning the activity, so teardown still reaches it when a later assertion fails.
     */
    private <T extends Activity> T show(ActivityController<T> screen) {
        screens.add(screen.setup());
        return screen.get();
    }

    /** The feed once loaded: the hero and the backend's ten tiles. */
    private static RecyclerView feed(HomeActivity home) throws Exception {
        RecyclerView list = home.findViewById(R.id.home_list);
        // The count is 11 because position 0 is the hero and the ten tiles follow it.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        layOut(list);
        return list;
    }

    private static void layOut(RecyclerView list) {
        // RecyclerView makes view holders only during layout. Without this measure and layout
        // pass, findViewHolderForAdapterPosition returns null. The 3000 px height limits which
        // rows get holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
    }

    private static View row(RecyclerView list, int position) {
        // The position has to be laid out already, or the holder is null and this throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View tile) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) tile.findViewById(R.id.social_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theDrawersHomeEntryShowsTheFeedWhoseHeroAndTilesOpenTheirScreens() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the next screen only after it loads the client features, so the test
        // waits. Peeking leaves the intent queued for the getNextStartedActivity call below.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ExpandedPlayerActivity player = show(Robolectric.buildActivity(ExpandedPlayerActivity.class,
                shadowOf(splash).getNextStartedActivity()));
        ((ListView) player.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0); // "Home"
        // getNextStartedActivity removes the intent it returns, so later calls see only intents
        // started after this one.
        Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        HomeActivity home = show(Robolectric.buildActivity(HomeActivity.class, opened));
        RecyclerView list = feed(home);

        // Position 0 is always the hero view. The tiles start at 1, so row 3 is the fourth item.
        HeroView hero = (HeroView) row(list, 0);
        assertEquals("Sollavo Live", text(hero, R.id.hero_title));
        View stream = row(list, 1);
        assertEquals("Stream", text(stream, R.id.home_tile_title)); // the header names the tile's type
        assertEquals("Listen live", text(stream, R.id.home_tile_subtitle));
        assertEquals(R.drawable.ic_tile_listen, icon(stream));
        View podcast = row(list, 3);
        assertEquals(View.GONE, podcast.findViewById(R.id.home_tile_title).getVisibility()); // its icon tells it
        assertEquals(R.drawable.ic_tile_podcast, icon(podcast));

        hero.performClick();
        // Tapping the hero opens the player with the data store's current show, and the test
        // matches the two by id.
        Intent showIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SollavoDataStore.getInstance().getCurrentShow().getId(),
                ((ShowModel) showIntent.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)).getId());
        podcast.performClick(); // sollavo://premium
        assertEquals(PremiumPodcastsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        row(list, 8).performClick(); // sollavo://schedule: a page without a screen here
        // A tile whose deep link has no matching screen starts nothing at all.
        assertNull(shadowOf(home).getNextStartedActivity());
        row(list, 9).performClick();
        assertEquals("https://www.example.com/sollavo", shadowOf(home).getNextStartedActivity().getStringExtra(WebActivity.URL_KEY));

        // A long press starts an intent that wraps the share intent in EXTRA_INTENT, as a chooser
        // does. The shared text is the tile's title, then a newline, then its link.
        row(list, 4).performLongClick();
        Intent shared = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Studio session\nhttps://www.youtube.com/watch?v=aqz-KE-bpKQ", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theHeroAlternatesWithTheStationsNativeAdAndASongHeroIgnoresTaps() throws Exception {
        // Opening through a deep link skips the drawer path of the other test.
        HomeActivity home = show(open("home", HomeActivity.class));
        RecyclerView list = feed(home);
        HeroView hero = (HeroView) row(list, 0);
        View ad = hero.findViewById(R.id.heroAd);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // 5 s to start, then every 10 s
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(SollavoDataStore.getInstance().getClientFeatures().getFeatureAds().getAdvancedNativeAd(),
                text(ad, R.id.ad_headline));
        // Ten more seconds flip the hero back: the ad is hidden again and the show container
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.VISIBLE, hero.findViewById(R.id.heroContainer).getVisibility());

        ((HomeAdapter) list.getAdapter()).setHeroType(FeedModel.HeroType.SONG);
        // Each check calls feed again, which lays the list out anew, so row 0 is rebound as the
        // song hero before its title is read.
        waitFor(() -> "Northern Lights".equals(text(row(feed(home), 0), R.id.hero_title)));
        assertEquals("The Quiet Hours", text(row(list, 0), R.id.hero_subtitle));
        row(list, 0).performClick();
        // Even with a song shown, tapping the song hero starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        // a song hero with no song yet shows the show as soon as it is known
        HomeAdapter adapter = new HomeAdapter(home, home.getLifecycle());
        RecyclerView songHero = new RecyclerView(home);
        songHero.setLayoutManager(new LinearLayoutManager(home));
        songHero.setAdapter(adapter);
        adapter.setHeroType(FeedModel.HeroType.SONG);
        // This first layout binds the hero while no show is known. The second layout, after
        // setCurrentShow, rebinds it with the show's title.
        layOut(songHero);
        adapter.setCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
        layOut(songHero);
        assertEquals("Sollavo Live", text(songHero.getChildAt(0), R.id.hero_title));
    }
}
