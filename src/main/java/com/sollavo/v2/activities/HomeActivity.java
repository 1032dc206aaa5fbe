/*
 * Shows the home feed as a grid. onCreate sets the grid's column count from the client features,
 * binds a HomeAdapter and requests the feed. A successful feed fills the adapter's hero and tiles;
 * a failure shows the base error line, and tapping that line asks for the feed again. refreshPage
 * runs on playback and data-store events from the player base and pushes the stored current show
 * and playing song into the adapter. The click callbacks below turn taps into intents, sorting
 * tiles by their type and then by their link's scheme.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.FeedRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.HomeAdapter;
import com.bralevio.v2.rc.R;

/**
 * The HOME page: the feed from the backend (hero and tiles) in a HomeAdapter, with the station's
 * current show and playing song. The hero opens the full player on its show, a video tile the
 * full player in video mode, a tile linking to one of the app's pages ("sollavo://" and the page
 * id) that page, any other link its page; a long press shares the tile.
 */
public class HomeActivity extends DrawerBaseActivity implements HomeAdapter.OnItemClickListener {

    private static final String TAG = "HomeActivity";
    /**
     * Compared exactly with the parsed URI's scheme; the link's host is then looked up as a page
     * id.
     */
    private static final String PAGE_SCHEME = "sollavo";

    private HomeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Missing features give one column, and a configured count below 1 is raised to 1 (0
        // becomes 1, 3 stays 3). GridLayoutManager does not accept a span count under 1.
        final int columns = features != null ? Math.max(features.getNumOfColumns(), 1) : 1;
        adapter = new HomeAdapter(this, getLifecycle());
        adapter.setOnItemClickListener(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        // The hero spans the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, the hero fills the first row and the tiles follow three to a
                // row; columns is final so this inner class can read it.
                return adapter.isHeader(position) ? columns : 1;
            }
        });
        RecyclerView list = findViewById(R.id.home_list);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        unlockDrawer();
        // The feed is loaded once here; after that it is loaded again only through
        // retryMainModelRequest.
        loadFeed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ad requests from the hero are allowed again on each resume, as in the full player.
        adapter.setAllowAdRequest(true);
    }

    private void loadFeed() {
        new FeedRequest().send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // FeedRequest is expected to answer with a FeedModel; any other model would make
                // this cast throw.
                FeedModel feed = (FeedModel) model;
                adapter.setHeroType(feed.getHeroType());
                adapter.setHeroImage(feed.getHeroImage());
                adapter.setFeed(feed.getTiles());
            }

            @Override
            public void onFailure(ModelRequest request, Throwable t, String message) {
                // An empty message leaves only the tap-to-retry prompt on the error line.
                showErrorMessage(message);
            }
        });
    }

    @Override
    protected void retryMainModelRequest() {
        // Runs when the error line is tapped, after the line has been hidden.
        loadFeed();
    }

    @Override
    protected void refreshPage(ShowModel newShow, SongModel newSong, boolean isLive) {
        // The arguments are not used: the adapter gets the data store's current show, not the
        // played show the base passes in. A null current show leaves the adapter's previous show
        // in place.
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        if (currentShow != null) {
            adapter.setCurrentShow(currentShow);
        }
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        // Unlike the show, the song is passed even when null, for example when no song list has
        // been fetched yet.
        adapter.setPlayingSong(songs != null ? songs.getCurrentSong() : null);
    }

    @Override
    public void onHeroClick(ShowModel show, View sharedView) {
        // The splash screen gets this screen's "source" extra along with the show.
        startActivity(SplashActivity.getShowIntent(this, show, getPageSourceValue()));
    }

    @Override
    public void onTileClick(TileModel tile, int position, View sharedView) {
        String url = tile.getClickUrl();
        // Tiles without a click URL ignore taps.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent;
        // The type is checked before the scheme, so a video tile whose URL uses the page scheme
        // still opens the video player.
        if (tile.getType() == TileModel.Type.VIDEO) {
            intent = ExpandedPlayerActivity.getVideoIntent(this, url, text(tile.getTitle()), text(tile.getTileSubtitle()),
                    false, false, false);
        } else if (PAGE_SCHEME.equals(uri.getScheme())) {
            // When no page has that id, getPageIntent receives null; if it returns null, the check
            // below logs it and drops the tap.
            intent = getPageIntent(this, findPage(uri.getHost()));
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            intent = WebActivity.getWebActivityIntent(this, url, text(tile.getTitle()), false, false, false);
        } else {
            // A URL without a scheme, such as "news/1", parses with a null scheme and also ends up
            // here.
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        if (intent == null) {
            Logger.logD(TAG + ": no screen for " + url);
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onLongTileClick(TileModel tile, int position, View sharedView) {
        String title = text(tile.getTitle());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // With a URL, the shared text is the title, a newline and the URL; without one, only the
        // title.
        intent.putExtra(Intent.EXTRA_TEXT, tile.getClickUrl() == null ? title : title + "\n" + tile.getClickUrl());
        startActivity(Intent.createChooser(intent, LocaleUtils.getInstance().getString(R.string.share_chooser_title)));
    }

    /**
     * The client's page of that id, null when there is none.
     */
    private static PageModel findPage(String id) {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null && features.getPagesModel() != null) {
            // The first page whose id matches wins. TextUtils.equals treats two nulls as equal, so
            // a null host matches a page whose id is null.
            for (PageModel page : features.getPagesModel().getPages()) {
                if (TextUtils.equals(page.getId(), id)) {
                    return page;
                }
            }
        }
        return null;
    }

    private static String text(CharSequence text) {
        // Turns the tile's CharSequence into the String the intent builders take, keeping null as
        // null.
        return text != null ? text.toString() : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation button opens the drawer instead of going up, matching the drawer icon
        // from getNavigationResId.
        if (item.getItemId() == android.R.id.home) {
            openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState newPlaybackState) {
    }

    @Override
    protected int getNavigationResId() {
        return R.drawable.ic_drawer_black;
    }

    @Override
    protected boolean shouldInflateMenu() {
        // Returning false makes the base menu callback inflate nothing.
        return false;
    }
}
