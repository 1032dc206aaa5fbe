package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.bralevio.v2.rc.R;

/**
 * Player-based screen that hosts RecentShowsFragment and routes its search box text into it; the
 * player callbacks are deliberately no-ops.
 */
public class RecentShowsActivity extends PlayerBaseActivity {

    RecentShowsFragment recentShowsFragment;
    SearchView searchView;
    private MenuItem tabSearchItem;

    protected String getToolbarTitle() {
        String title;
        // Any missing link in the features-to-page chain throws NullPointerException, which is
        // turned into an empty title.
        try {
            title = SollavoDataStore.getInstance().getClientFeatures()
                    .getPageModel(PageModel.Type.RECENTSHOWS, getPageSourceValue())
                    .getTitle(this);
        } catch (NullPointerException e) {
            Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
            title = "";
        }
        return title;
    }

    @Override
    protected void onContentViewSet(){
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState newPlaybackState) {
    }

    @Override
    protected void refreshPage(ShowModel newShow, SongModel newSong, boolean isLive) {

    }

    @Override
    protected int getNavigationResId() {
        return 0;
    }

    @Override
    protected void notifiedModelFetched(String modelId, Object model) {

    }

    @Override
    protected void notifiedModelFetchFailed(final String modelId, Throwable error) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_recent_shows);

        // On recreation the manager already holds the restored fragment, which is kept.
        recentShowsFragment = (RecentShowsFragment) getSupportFragmentManager().findFragmentById(R.id.recent_shows_fragment);
        if (recentShowsFragment != null) {
            return;
        }
        recentShowsFragment = new RecentShowsFragment();
        // State-loss-tolerant commit.
        getSupportFragmentManager().beginTransaction().add(R.id.recent_shows_fragment, recentShowsFragment).commitAllowingStateLoss();
    }

    /**
     * A submitted search or a picked suggestion comes back as ACTION_SEARCH; its query fills the
     * search box, which filters the list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && searchView != null) {
            searchView.setQuery(intent.getStringExtra(SearchManager.QUERY), false);
        }
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept as a guard in case a subclass turns the menu off; here it always returns true.
        if (!shouldInflateMenu())
            return true;
        // Assumes the parent's menu inflation supplied both moreMenuItem and search_menu_item,
        // otherwise findItem returns null.
        menu.findItem(R.id.moreMenuItem).setVisible(false);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        tabSearchItem = menu.findItem(R.id.search_menu_item);

        searchView = (SearchView) tabSearchItem.getActionView();
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        // Searchable info exists only when this activity is declared searchable; without it the
        // view still filters locally.
        if (info != null) {
            searchView.setSearchableInfo(info);
        }

        searchView.setIconifiedByDefault(false);
        // The resource string is used as a key for LocaleUtils, which returns the localized hint.
        String hint = LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint));
        searchView.setQueryHint(hint);
        if (LocaleUtils.getInstance().isRtlLocale()){
            searchView.setGravity(Gravity.RIGHT);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                recentShowsFragment.searchProcessing(text);
                // Both submit and every keystroke filter the fragment; returning false leaves
                // default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                recentShowsFragment.searchProcessing(newText);
                return false;
            }
        });

        return true;
    }
}
