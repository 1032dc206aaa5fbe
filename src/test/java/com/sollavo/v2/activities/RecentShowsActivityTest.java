package com.sollavo.v2.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.BackendTest;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.utils.RecentQueriesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecentShowsActivityTest extends BackendTest {
    @Test
    public void listsFiltersRemembersAndOpensShows() throws Exception {
        // Asks the backend for the client's features and polls until the answer is stored, so the
        // screen opens with them in place.
        SollavoDataStore.getInstance().getClientFeatures(true);
        waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        ActivityController<RecentShowsActivity> controller = Robolectric.buildActivity(RecentShowsActivity.class).setup();
        RecentShowsActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recent_shows_list);
        // The list fills from the backend asynchronously, so its count is polled rather than
        // asserted at once.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Recent shows", activity.getSupportActionBar().getTitle());

        SearchView search = activity.searchView;
        // Filtering ignores case: "JAZZ" leaves the one jazz show.
        search.setQuery("JAZZ", false);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("no such show", false);
        assertEquals(0, list.getAdapter().getItemCount());
        // An empty filter result shows the message view instead of a blank list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recent_shows_message).getVisibility());

        search.setQuery("jazz", true);
        // The platform's search dialog hands the submitted query back as ACTION_SEARCH (the host's part).
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jazz"));
        // Saved queries are read back through the provider's suggestions URI; the count is polled
        // because the save may finish later.
        Uri suggestions = Uri.parse("content://" + RecentQueriesProvider.AUTHORITY + "/suggestions");
        waitFor(() -> activity.getContentResolver().query(suggestions, null, null, null, null).getCount() == 1);
        Cursor c = activity.getContentResolver().query(suggestions, null, null, null, null);
        c.moveToFirst();
        assertEquals("jazz", c.getString(c.getColumnIndexOrThrow("query")));
        // Clearing the box makes the next ACTION_SEARCH, not typed text, decide what the list
        // shows.
        search.setQuery("", false);
        // picking the saved suggestion sends its query back the same way: the list shows its shows
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jazz"));
        assertEquals(1, list.getAdapter().getItemCount());

        // Without measure and layout the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The jazz show left by the filter has id "recent-2".
        assertEquals("recent-2", ((ShowModel) opened.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)).getId());

        // recreated (a rotation), the screen keeps one list, the one the search box filters
        controller.recreate();
        RecyclerView shown = controller.get().findViewById(R.id.recent_shows_list);
        // The recreated activity has a new list view that loads again, so its adapter and count
        // are polled.
        waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getItemCount() == 3);
        controller.get().searchView.setQuery("JAZZ", false);
        assertEquals(1, shown.getAdapter().getItemCount());
    }
}
