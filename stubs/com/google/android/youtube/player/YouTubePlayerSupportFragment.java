/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, never in a registry;
 * its fragment extended the pre-AndroidX support Fragment, while the app puts it into an AndroidX
 * FragmentTransaction). An AndroidX Fragment with an empty view: initialize answers on the main
 * looper with a StandInYouTubePlayer, or DEVELOPER_KEY_INVALID for an empty key.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(developerKey)) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            } else {
                player = new StandInYouTubePlayer();
                listener.onInitializationSuccess(this, player, false);
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }
}
