/*
 * Requests the recent shows each time the view is created, keeps the whole response in allShows
 * and gives GenericListAdapter a filtered copy. Filtering runs when the response arrives and on
 * every searchProcessing call. Text typed before the response is stored and applied once loaded is
 * set. The progress bar and message view switch between loading, error and empty states. A tap on
 * a ShowModel opens ExpandedPlayerActivity with autoplay on and passes on the host activity's
 * "source" extra when it has one.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RecentShowsRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The station's recent shows from the backend, filtered by the search text; a tap opens the show
 * in the full player.
 */
public class RecentShowsFragment extends Fragment implements GenericListAdapter.GenericListListener {

    private static final String TAG = "RecentShowsFragment";

    /**
     * Unfiltered response, replaced as a whole on each success; every filter pass starts from it.
     */
    private final List<ShowModel> allShows = new ArrayList<>();
    /**
     * Stays false until the first successful response, so showFiltered does not show the empty
     * message while the list is still loading.
     */
    private boolean loaded;
    /**
     * Kept trimmed but in its original case; it is lowercased only when filtering.
     */
    private String query = "";
    private GenericListAdapter adapter;
    private ProgressBar loading;
    private TextView message;

    public RecentShowsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_shows, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loading = view.findViewById(R.id.recent_shows_loading);
        message = view.findViewById(R.id.recent_shows_message);
        RecyclerView list = view.findViewById(R.id.recent_shows_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new GenericListAdapter(requireContext(), -1, null, PageModel.Type.RECENTSHOWS, this);
        list.setAdapter(adapter);
        // Runs on every view creation, so a recreated view fetches the list again rather than
        // reusing allShows.
        requestShows();
    }

    private void requestShows() {
        loading.setVisibility(View.VISIBLE);
        // Hides any error or empty text left from an earlier state while the new request runs.
        message.setVisibility(View.GONE);
        new RecentShowsRequest().send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // Clear before addAll so a repeated request replaces the list instead of appending
                // duplicates.
                allShows.clear();
                allShows.addAll(((ShowsModel) model).getShows());
                // Set before showFiltered so its gate passes and any query typed during loading is
                // applied right away.
                loaded = true;
                showFiltered();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable t, String error) {
                Logger.logE(TAG + ": recent shows failed: " + error);
                // Views are touched only once onViewCreated has assigned them.
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                    message.setText(LocaleUtils.getInstance().getString(R.string.screens_recent_shows_error));
                    message.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Keeps the shows whose name, summary or description contains the text.
     */
    public void searchProcessing(String text) {
        // A null or blank text becomes "", which matches every show; for example "  " shows the
        // full list.
        query = text != null ? text.trim() : "";
        showFiltered();
    }

    private static boolean contains(String value, String lowerQuery) {
        // Both sides are lowercased with the default locale, so "Jazz Night" matches "jazz"; a
        // null field never matches.
        return value != null && value.toLowerCase(Locale.getDefault()).contains(lowerQuery);
    }

    private void showFiltered() {
        // Before the adapter exists or the first response arrives there is nothing to filter; the
        // query stays stored for later.
        if (adapter == null || !loaded) {
            return;
        }
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        List<ShowModel> shown = new ArrayList<>();
        for (ShowModel show : allShows) {
            // An empty query keeps every show; otherwise a match in any of the three fields keeps
            // it, in the order of allShows.
            if (TextUtils.isEmpty(lowerQuery) || contains(show.getName(), lowerQuery)
                    || contains(show.getSummary(), lowerQuery) || contains(show.getDescription(), lowerQuery)) {
                shown.add(show);
            }
        }
        adapter.setItems(shown);
        loading.setVisibility(View.GONE);
        // The text is set on every pass but shown only when nothing matched, and it replaces any
        // earlier error text.
        message.setText(LocaleUtils.getInstance().getString(R.string.screens_recent_shows_empty));
        message.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(Model model, View view, int position) {
        // The view-aware variant ends in the same handler; the tapped view is not used.
        onItemClick(model, position);
    }

    @Override
    public void onItemClick(Model model, int position) {
        // Models that are not shows are ignored, and so are taps after the fragment has lost its
        // activity.
        if (!(model instanceof ShowModel) || getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
        intent.putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, (ShowModel) model);
        intent.putExtra(ExpandedPlayerActivity.AUTOPLAY, true);
        intent.putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false);
        // Copied only when the host activity was started with a "source" extra; otherwise the new
        // intent has none.
        String source = getActivity().getIntent().getStringExtra("source");
        if (source != null) {
            intent.putExtra("source", source);
        }
        startActivity(intent);
    }

    @Override
    public void setPodcastsResult(String modelResult) {
    }

    @Override
    public void showToast(String text) {
    }
}
