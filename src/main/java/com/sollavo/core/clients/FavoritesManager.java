package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.sollavo.core.models.Rating;
import com.sollavo.core.requests.RateRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

/**
 * Likes and dislikes of shows and songs. A rating is kept in preferences under the model's
 * favourite id, where the model's getLikeStatus() reads it back, and sent to the backend with a
 * RateRequest. UNLIKE and UNDISLIKE take a rating back, so they are kept as no rating (IDLE).
 */
public class FavoritesManager {
    private static final String PREFERENCES = "favorites";

    private static FavoritesManager instance;

    private final SharedPreferences preferences;

    private FavoritesManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager(SollavoApplication.getAppContext());
        }
        return instance;
    }

    public void manage(IFavoriteModel model, @Nullable Rating rating) {
        String id = model.getFavoriteId();
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (rating == Rating.LIKE || rating == Rating.DISLIKE) {
            preferences.edit().putString(id, rating.name()).apply();
        } else {
            preferences.edit().remove(id).apply();
        }
        Logger.logD("FavoritesManager: " + id + " rated " + rating);
        if (rating != null) {
            new RateRequest(id, rating).send();
        }
    }

    /**
     * The stored rating of the show or song with this favourite id; IDLE when there is none.
     */
    public Rating getRating(@Nullable String favoriteId) {
        String stored = TextUtils.isEmpty(favoriteId) ? null : preferences.getString(favoriteId, null);
        return stored == null ? Rating.IDLE : Rating.valueOf(stored);
    }

    /**
     * A show or song that can be liked or disliked.
     */
    public interface IFavoriteModel {
        /**
         * A stable key of the show or song, also the id sent with its rating.
         */
        String getFavoriteId();

        /**
         * The rating stored for getFavoriteId(); never null (IDLE when none).
         */
        default Rating getLikeStatus() {
            return getInstance().getRating(getFavoriteId());
        }
    }
}
