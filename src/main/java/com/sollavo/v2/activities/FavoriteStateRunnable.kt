/*
 * Applies a favorite-state pair on the activity: a false flag in the full radio app removes the
 * current station from favorites, and the second value always becomes the icon.
 */
package com.sollavo.v2.activities

import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore

class FavoriteStateRunnable(
    private val activity: ExpandedPlayerActivity,
    private val pair: Pair<Boolean, Int>
) : Runnable {
    override fun run() {
        if (!pair.first) {
            if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
                activity.removeFromFavorites(SollavoDataStore.getInstance().stationModel)
            }
        }
        activity.favoriteStationActions.setImageResource(pair.second)
    }

}
