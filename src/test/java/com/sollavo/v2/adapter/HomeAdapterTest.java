package com.sollavo.v2.adapter;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.BackendTest;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.requests.FeedRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PlayingSongsRequest;
import com.sollavo.core.requests.ShowRequest;
import com.sollavo.v2.view.HeroView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAdapterTest extends BackendTest {
    private final List<Object> clicks = new ArrayList<>();
    private RecyclerView list;
    private HomeAdapter adapter;
    private ShowModel show;

    @SuppressWarnings("unchecked")
    private static <T extends Model> T fetch(ModelRequest request) throws Exception {
        final Model[] answer = new Model[1];
        request.send(new ModelRequest.ResponseHandler() {
            public void onSuccess(ModelRequest r, Model model) { answer[0] = model; }
            public void onFailure(ModelRequest r, Throwable t, String message) { fail(message); }
        });
        waitFor(() -> answer[0] != null);
        return (T) answer[0];
    }

    /** The home list as its host builds it, after the client features are loaded; the hero is the station's show. */
    private HeroView openHome(FeedModel.HeroType heroType, List<TileModel> tiles, boolean allowAds) throws Exception {
        ClientFeaturesModel old = SollavoDataStore.getInstance().getClientFeatures();
        SollavoDataStore.getInstance().getClientFeatures(true);
        waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != old);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        list = new RecyclerView(host);
        list.setLayoutManager(new GridLayoutManager(host, 2));
        host.setContentView(list);
        adapter = new HomeAdapter(host, host.getLifecycle());
        adapter.setOnItemClickListener(new HomeAdapter.OnItemClickListener() {
            public void onHeroClick(ShowModel show, View sharedView) { clicks.add(show); }
            public void onLongTileClick(TileModel tile, int position, View sharedView) { }
            public void onTileClick(TileModel tile, int position, View sharedView) { clicks.add(tile); }
        });
        list.setAdapter(adapter);
        adapter.setAllowAdRequest(allowAds);
        adapter.setHeroType(heroType);
        adapter.setCurrentShow(show = fetch(new ShowRequest(null)));
        adapter.setFeed(tiles);
        return hero();
    }

    private HeroView hero() {
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(3000, EXACTLY));
        list.layout(0, 0, 1080, 3000);
        return (HeroView) list.getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View tile) {
        return shadowOf(((ImageView) tile.findViewById(R.id.social_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheHeroAndTheFeedsTilesAndReportsClicks() throws Exception {
        FeedModel feed = fetch(new FeedRequest());
        HeroView hero = openHome(feed.getHeroType(), feed.getTiles(), false);
        assertEquals("Sollavo Live", text(hero, R.id.hero_title));
        View stream = list.findViewHolderForAdapterPosition(1).itemView;
        View podcast = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Listen live", text(stream, R.id.home_tile_title));
        assertEquals(R.drawable.ic_tile_listen, icon(stream));
        assertEquals(View.GONE, podcast.findViewById(R.id.home_tile_title).getVisibility()); // its icon tells it
        assertEquals(R.drawable.ic_tile_podcast, icon(podcast));
        podcast.performClick();
        hero.performClick();
        assertEquals(Arrays.asList(feed.getTiles().get(2), show), clicks);

        SongModel song = ((PlayingSongsModel) fetch(new PlayingSongsRequest())).getCurrentSong();
        adapter.setHeroType(FeedModel.HeroType.SONG);
        adapter.setPlayingSong(song);
        hero = hero();
        assertEquals("Northern Lights", text(hero, R.id.hero_title));
        assertEquals("The Quiet Hours", text(hero, R.id.hero_subtitle));
        hero.performClick(); // only a show hero reports taps
        assertEquals(2, clicks.size());
    }

    @Test
    public void heroAlternatesWithTheStationsNativeAdOnceAdsAreAllowed() throws Exception {
        HeroView hero = openHome(FeedModel.HeroType.SHOW, null, true);
        View ad = hero.findViewById(R.id.heroAd);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // 5 s to start, then every 10 s
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(SollavoDataStore.getInstance().getClientFeatures().getFeatureAds().getAdvancedNativeAd(),
                text(ad, R.id.ad_headline));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.VISIBLE, hero.findViewById(R.id.heroContainer).getVisibility());
    }

}
