/*
 * Keeps two buttons in step with the rating that LikeDislikeManager reports back through
 * onManagedLikeState. setShow and setSong record which screen the view sits on and then bind the
 * model. A null model disables both buttons and clears the selection here, without asking the
 * manager. A press changes the rating in the manager and then asks it to report with a message, so
 * the same callback redraws the buttons and may show a toast.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.LikeDislikeManager;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * Like / dislike bar for the show or song in the hero. A press toggles the rating through
 * LikeDislikeManager, which stores it with FavoritesManager; the pressed button stays selected.
 * On the home screen the manager's feedback toast is shown; the full player shows its own.
 */
public class LikeView extends LinearLayout implements LikeDislikeManager.LikeDislikeManagerListener {

    /**
     * Only HOME lets onManagedLikeState show the manager's toast; FULL_PLAYER keeps it silent.
     */
    public enum LikeViewState {
        HOME, FULL_PLAYER
    }

    /**
     * The button matching the current rating is drawn at full opacity; the other button, or both
     * when there is no rating, is drawn at half opacity.
     */
    private static final float SELECTED_ALPHA = 1f;
    private static final float UNSELECTED_ALPHA = 0.5f;

    /**
     * Built with this view as its listener, so every report the manager makes lands in
     * onManagedLikeState below.
     */
    private final LikeDislikeManager likeDislikeManager = new LikeDislikeManager(this);
    private View likeButton;
    private View dislikeButton;
    /**
     * Defaults to HOME, so a view never given a state through setShow or setSong shows toasts.
     */
    private LikeViewState state = LikeViewState.HOME;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_like, this, true);
        likeButton = findViewById(R.id.like_view_like);
        dislikeButton = findViewById(R.id.like_view_dislike);
        likeButton.setOnClickListener(v -> changeLikeState(Rating.LIKE));
        dislikeButton.setOnClickListener(v -> changeLikeState(Rating.DISLIKE));
        // Starts unbound: both buttons disabled, neither selected, both at half opacity, until
        // setShow or setSong supplies a model.
        setModel(null);
    }

    /**
     * The state is stored before binding, so any report made while the model is bound is judged by
     * the new screen.
     */
    public void setShow(ShowModel show, LikeViewState state) {
        this.state = state;
        setModel(show);
    }

    public void setSong(SongModel song, LikeViewState state) {
        this.state = state;
        setModel(song);
    }

    /**
     * Shared by both setters because shows and songs both reach the manager as an IFavoriteModel.
     */
    private void setModel(FavoritesManager.IFavoriteModel model) {
        boolean hasModel = model != null;
        likeButton.setEnabled(hasModel);
        dislikeButton.setEnabled(hasModel);
        if (hasModel) {
            likeDislikeManager.setFavModel(model);
        } else {
            // Passes a null rating so neither button matches and both dim; withMessage false keeps
            // any toast away.
            onManagedLikeState(null, false);
        }
    }

    /**
     * The order matters: the rating changes first, and then manageLikeState(true) makes the report
     * carry a message.
     */
    private void changeLikeState(Rating rating) {
        likeDislikeManager.changeLikeState(rating);
        likeDislikeManager.manageLikeState(true);
    }

    @Override
    public void onManagedLikeState(Rating rating, boolean withMessage) {
        // A null rating matches neither constant, so both buttons end up unselected at 0.5 alpha.
        likeButton.setSelected(rating == Rating.LIKE);
        likeButton.setAlpha(rating == Rating.LIKE ? SELECTED_ALPHA : UNSELECTED_ALPHA);
        dislikeButton.setSelected(rating == Rating.DISLIKE);
        dislikeButton.setAlpha(rating == Rating.DISLIKE ? SELECTED_ALPHA : UNSELECTED_ALPHA);

        // A resource id of 0 or less means the manager has no text to show. Example: pressing like
        // on the home screen with a message id set gives a short toast; the same press in the full
        // player gives none.
        if (withMessage && state == LikeViewState.HOME && likeDislikeManager.getResId() > 0) {
            Toast.makeText(getContext(), LocaleUtils.getInstance().getString(likeDislikeManager.getResId()),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
