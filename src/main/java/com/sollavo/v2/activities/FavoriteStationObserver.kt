package com.sollavo.v2.activities

import androidx.lifecycle.Observer

/**
 * Applies (station is a favourite, button icon) to the favourites button on the UI thread.
 */
class FavoriteStationObserver(private val activity: ExpandedPlayerActivity) : Observer<Pair<Boolean, Int>> {
    override fun onChanged(state: Pair<Boolean, Int>) {
        activity.runOnUiThread(FavoriteStateRunnable(activity, state))
    }
}
