/*
 * Wraps the YouTube player fragment. newInstance stores the url argument under the key "url", and
 * init starts the player with the API key from the shared data store's client features.
 */
package com.sollavo.v2.fragments

import android.os.Bundle

import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.sollavo.core.clients.SollavoDataStore

class PlayerYouTubeFrag : YouTubePlayerSupportFragment() {

     fun init(initializedListener: YouTubePlayer.OnInitializedListener) {
        val instance = SollavoDataStore.getInstance()
        // If client features are not loaded yet, the method returns without initializing, so the
        // listener is never called.
        val clientFeatures = instance.clientFeatures ?: return
        initialize(clientFeatures.youtubeApiKey, initializedListener)
    }

    companion object {
        fun newInstance(url: String): PlayerYouTubeFrag {
            val frag = PlayerYouTubeFrag()
            val args = Bundle()
            args.putString("url", url)
            frag.arguments = args
            return frag
        }
    }
}
