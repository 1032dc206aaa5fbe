/*
 * Keeps one shared playlist state for the full player: the posts loaded last and the listener that
 * receives list events. setupList builds a new adapter on each call, fills it at once from the
 * cached posts, then requests fresh posts and refills that same adapter when they arrive. Adapters
 * talk only to the forwarder, so replacing or clearing the listener redirects events without
 * touching adapters already built.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PostsRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The full player's playlist sheet: the station's posts from the backend in a GenericListAdapter.
 * Taps go to the listener set by setupList until setListener(null) detaches it (the player's
 * onStop). The last loaded posts stay available through getPosts().
 */
public class FullPlayerUtils {
    private static FullPlayerUtils instance;

    @Nullable private List<PostModel> posts;
    @Nullable private GenericListAdapter.GenericListListener listener;

    /**
     * Creation is lazy and synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized FullPlayerUtils getInstance() {
        if (instance == null) {
            instance = new FullPlayerUtils();
        }
        return instance;
    }

    @Nullable
    public List<PostModel> getPosts() {
        return posts;
    }

    public void setListener(@Nullable GenericListAdapter.GenericListListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the sheet's list and loads the posts into it: the posts the player can play, those
     * with a show in the audio players, the video posts in the video player.
     */
    @Nullable
    public GenericListAdapter setupList(Context context, @Nullable GenericListAdapter.GenericListListener listener,
                                        @Nullable MiniPlayerView.PlayerType playerType) {
        Logger.logD("FullPlayerUtils: setup playlist for " + playerType);
        this.listener = listener;
        // The adapter gets the forwarder, never the listener itself, so a later setListener(null)
        // also silences this adapter.
        final GenericListAdapter adapter = new GenericListAdapter(context, -1, null, PageModel.Type.PODCAST, forwarder);
        if (posts != null) {
            // Cached posts from an earlier load appear at once while the new request is running.
            adapter.setItems(playable(posts, playerType));
        }
        PostsRequest request = new PostsRequest(false);
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                List<PostModel> loaded = ((PostsModel) model).getPosts();
                // A null list becomes empty, and a copy is kept, so the cache does not share the
                // model's list object.
                posts = loaded == null ? new ArrayList<PostModel>() : new ArrayList<>(loaded);
                // The handler fills the adapter it was created with, even when a later setupList
                // call has built another adapter.
                adapter.setItems(playable(posts, playerType));
                Logger.logD("FullPlayerUtils: " + posts.size() + " posts loaded");
            }

            @Override
            public void onFailure(ModelRequest request, Throwable throwable, String message) {
                Logger.logD("FullPlayerUtils: posts failed: " + message);
                // The current listener is used, not the setupList argument, so no toast appears
                // once the listener has been detached.
                if (FullPlayerUtils.this.listener != null) {
                    FullPlayerUtils.this.listener.showToast(message);
                }
            }
        });
        request.send();
        return adapter;
    }

    private static ArrayList<PostModel> playable(List<PostModel> posts, @Nullable MiniPlayerView.PlayerType playerType) {
        ArrayList<PostModel> playable = new ArrayList<>();
        for (PostModel post : posts) {
            // For the video player only VIDEOS posts pass; for any other player type, null
            // included, only posts with a show pass. For example, from a VIDEOS post without a
            // show and a post with a show, the video player lists the first and the other players
            // list the second.
            if (playerType == MiniPlayerView.PlayerType.VIDEOPLAYER ? post.getType() == PostsModel.Type.VIDEOS : post.getShow() != null) {
                playable.add(post);
            }
        }
        return playable;
    }

    /** Passes the adapter's calls on to the current listener, if any. */
    private final GenericListAdapter.GenericListListener forwarder = new GenericListAdapter.GenericListListener() {
        // Each forwarded call is dropped while no listener is set.
        public void onItemClick(Model model, View view, int position) {
            if (listener != null) {
                listener.onItemClick(model, view, position);
            }
        }

        public void onItemClick(Model model, int position) {
            if (listener != null) {
                listener.onItemClick(model, position);
            }
        }

        public void setPodcastsResult(String message) {
            if (listener != null) {
                listener.setPodcastsResult(message);
            }
        }

        public void showToast(String message) {
            if (listener != null) {
                listener.showToast(message);
            }
        }
    };
}
