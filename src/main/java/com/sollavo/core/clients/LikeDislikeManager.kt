/*
 * Tracks one favorite model's like or dislike rating. setFavModel loads the model's status and
 * reports it to the listener without a message. changeLikeState picks a toast string, toggles the
 * rating and hands the new rating to FavoritesManager.
 */
package com.sollavo.core.clients

import com.sollavo.core.models.Rating
import com.bralevio.v2.rc.R

class LikeDislikeManager(private val listener: LikeDislikeManagerListener) {
    private var mFavModel: FavoritesManager.IFavoriteModel? = null
    var mState: Rating? = null
    var resId = 0

    private fun addModelState() {
        val favoritesManager = FavoritesManager.getInstance()
        // Nothing is saved until setFavModel has supplied a model.
        mFavModel?.let {
            favoritesManager.manage(it, mState)
        }
    }

    private fun manageToast(newState: Rating): Int {
        // This reads the old mState, so it must run before the toggle; for example, DISLIKE
        // pressed while LIKE gives the removed toast. When no case matches, such as DISLIKE while
        // already DISLIKE, resId keeps its previous value.
        if (mState == Rating.LIKE) resId = R.string.toast_favorite_removed else if (newState == Rating.LIKE) resId = R.string.toast_favorite_added else if (mState != Rating.DISLIKE && newState == Rating.DISLIKE) resId = R.string.toast_thanks_for_feedback
        return resId
    }

    fun changeLikeState(newState: Rating) {
        manageToast(newState)
        // Pressing the same rating twice clears it: LIKE then LIKE gives UNLIKE, and any non-LIKE
        // rating toggles between DISLIKE and UNDISLIKE.
        mState = if (newState == Rating.LIKE) {
            if (mState == Rating.LIKE) Rating.UNLIKE else Rating.LIKE
        } else {
            if (mState == Rating.DISLIKE) Rating.UNDISLIKE else Rating.DISLIKE
        }
        addModelState()
    }

    fun manageLikeState(withMessage: Boolean = true) {
        listener.onManagedLikeState(mState, withMessage)
    }

    fun setFavModel(favModel: FavoritesManager.IFavoriteModel) {
        mFavModel = favModel
        mState = favModel.likeStatus
        manageLikeState(false)
    }

    interface LikeDislikeManagerListener {
        fun onManagedLikeState(state: Rating?, withMessage: Boolean)
    }

}
