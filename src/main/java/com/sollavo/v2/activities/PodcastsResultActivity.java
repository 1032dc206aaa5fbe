/*
 * Shows a filtered list of podcasts. onCreate sets up the toolbar, the empty label and the
 * adapter, then sends one PostsRequest. Success and failure both end in showResults, which does
 * the filtering locally and switches the empty label. The adapter and emptyView fields are set
 * before the request is sent, so the response handler can use them. A tap returns through
 * onItemClick and starts ExpandedPlayerActivity on the post's show.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PostsRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.GenericListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The podcasts whose title or summary contains the "title" extra (all podcasts without one), under
 * that title. A tap opens the podcast in the full player.
 */
public class PodcastsResultActivity extends AppCompatActivity implements GenericListAdapter.GenericListListener {
    /**
     * Prefix for every log line written here.
     */
    private static final String TAG = "PodcastsResultActivity";

    /**
     * Both fields are assigned in onCreate before the request goes out, and showResults depends on
     * them.
     */
    private GenericListAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcasts_result);

        // This one value is both the toolbar title and the filter query. It is null when the extra
        // is absent. It is final because the response handler captures it.
        final String title = getIntent().getStringExtra("title");
        Toolbar toolbar = findViewById(R.id.podcasts_result_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        emptyView = findViewById(R.id.podcasts_result_empty);
        // The empty text comes from LocaleUtils rather than from the layout.
        emptyView.setText(LocaleUtils.getInstance().getString(R.string.podcasts_result_empty));
        RecyclerView list = findViewById(R.id.podcasts_result_list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // This activity is also the listener, so adapter taps come back to the onItemClick
        // overrides below.
        adapter = new GenericListAdapter(this, -1, null, PageModel.Type.PODCAST, this);
        list.setAdapter(adapter);

        PostsRequest request = new PostsRequest(false);
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                showResults(((PostsModel) model).getPosts(), title);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable throwable, String message) {
                Logger.logD(TAG + ": posts failed: " + message);
                showToast(message);
                showResults(null, title);
            }
        });
        request.send();
    }

    /**
     * Lowercases the query and each post's title plus summary with the same default locale, and
     * keeps the posts whose text contains the query. For example, query "Jazz" becomes "jazz", and
     * a post titled "Late Jazz" gives "late jazz …", so it is kept. A null or empty query keeps
     * every post. Null posts give an empty list.
     */
    private void showResults(List<PostModel> posts, String query) {
        ArrayList<PostModel> results = new ArrayList<>();
        String needle = query == null ? "" : query.toLowerCase(Locale.getDefault());
        if (posts != null) {
            for (PostModel post : posts) {
                String text = (post.getTitle() + " " + post.getSummary()).toLowerCase(Locale.getDefault());
                if (TextUtils.isEmpty(needle) || text.contains(needle)) {
                    results.add(post);
                }
            }
        }
        Logger.logD(TAG + ": " + results.size() + " podcasts for " + query);
        adapter.setItems(results);
        // The label shows exactly when nothing matched, including after a failed request.
        emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(Model model, View view, int position) {
        // The cast relies on the adapter having been built for PODCAST items.
        PostModel post = (PostModel) model;
        // A post with no show opens nothing.
        if (post.getShow() == null) {
            return;
        }
        Intent intent = new Intent(this, ExpandedPlayerActivity.class);
        intent.putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, post.getShow());
        // AUTOPLAY starts playback as soon as the player opens.
        intent.putExtra(ExpandedPlayerActivity.AUTOPLAY, true);
        startActivity(intent);
    }

    /**
     * Required by the listener interface; this screen only handles the overload that takes a View.
     */
    @Override
    public void onItemClick(Model model, int position) {
    }

    /**
     * Required by the listener interface; unused on this screen.
     */
    @Override
    public void setPodcastsResult(String message) {
    }

    @Override
    public void showToast(String message) {
        // Also called from the request's failure path with the error message.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes, which returns to whatever screen launched this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
