/*
 * Drives the premium collection screen from a map of page parameters, the backend's premium posts
 * and the user's subscription state. setParams comes first, because the title, subtitle, image,
 * gravity, SKU and source lookups all read that map and give an empty string for a missing key.
 * Each setup call reports its own result back through PremiumPodcastListener, and
 * checkMoreVisibility shortens the subtitle once its layout is known. A tapped post is kept in
 * selectedPost so handleSelectedItem can replay it once the subscription is settled, and destroy
 * silences requests still in flight.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.models.PremiumPodcastModel;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Premium collection logic: page parameters (title, subtitle, header image, SKU, gravity), the
 * premium posts from the backend and what a tap on a post does.
 */
public class PremiumPodcastPresenter {

    /**
     * Screen callbacks: pageNotValid comes from setParams, the image, gravity and title callbacks
     * come from their setup calls, and a post tap ends in openSelectedPost or userNotSubscribed.
     */
    public interface PremiumPodcastListener {
        void pageNotValid();

        void gravityChanged(int gravity);

        void fillTheTitles(String title, String subtitle);

        void preparedToLoadImage(DraweeController controller, GenericDraweeHierarchy hierarchy);

        void failedToLoadImage();

        void htmlDescriptionFetched(Spanned spanned);

        void fetchedPremiumPosts(ArrayList<PostModel> items);

        void failedToFetchPremiumPosts();

        void openSelectedPost(Bundle args);

        void onCloseItemSetup(int iconRes);

        void onSubtitleChanged(CharSequence changedText);

        void userNotSubscribed();

        void moreClick();
    }

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_SUBTITLE = "subtitle";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_IMAGE = "headerImage";
    public static final String PARAM_IMAGE_SHORT = "image";
    public static final String PARAM_SKU = "sku";
    public static final String PARAM_GRAVITY = "gravity";
    public static final String PARAM_SOURCE = "source";

    private static final String TAG = "PREMIUM_ONDEMAND:";
    private static final int SUBTITLE_MAX_LINES = 3;
    private static final int SUBTITLE_MAX_CHARS = 140;

    private final PremiumPodcastModel model;
    private final PremiumPodcastListener listener;
    private Map<String, String> params = new HashMap<>();
    private PostModel selectedPost;
    /** Answers of requests made before destroy() are dropped. */
    private int requestGeneration;

    public PremiumPodcastPresenter(PremiumPodcastModel model, PremiumPodcastListener listener) {
        this.model = model;
        this.listener = listener;
    }

    public void destroy() {
        // Each request captures the current value when it starts, so raising it here makes every
        // earlier answer compare unequal and return early.
        requestGeneration++;
    }

    public void setParams(Map<String, String> params) {
        // The given map is kept, not copied, and a null map becomes empty so that every lookup
        // still works.
        this.params = params != null ? params : new HashMap<>();
        // Without a product the collection cannot be unlocked.
        if (TextUtils.isEmpty(getSkuName())) {
            LogD("Page parameters have no SKU");
            // The page is reported as invalid, but the map stays set and the other calls still
            // run.
            listener.pageNotValid();
        }
    }

    private String param(String key) {
        String value = params.get(key);
        // A missing key reads as an empty string, so callers test values with TextUtils.isEmpty
        // and never need a null check.
        return value != null ? value : "";
    }

    public String getSkuName() {
        return param(PARAM_SKU);
    }

    public String getToolbarTitle() {
        return param(PARAM_TITLE);
    }

    public String getSubtitle() {
        // Falls back to the description when no subtitle is given, and returns an empty string
        // when neither is set.
        return !TextUtils.isEmpty(param(PARAM_SUBTITLE)) ? param(PARAM_SUBTITLE) : param(PARAM_DESCRIPTION);
    }

    private String getImageUrl() {
        return !TextUtils.isEmpty(param(PARAM_IMAGE)) ? param(PARAM_IMAGE) : param(PARAM_IMAGE_SHORT);
    }

    public void fillText() {
        listener.fillTheTitles(getToolbarTitle(), getSubtitle());
    }

    /**
     * The header image through Fresco; without one the screen keeps its toolbar.
     */
    public void loadImage(DraweeController oldController) {
        String url = getImageUrl();
        if (TextUtils.isEmpty(url)) {
            listener.failedToLoadImage();
            // The close icon is set in both branches, so the toolbar gets it whether or not an
            // image exists.
            listener.onCloseItemSetup(R.drawable.ic_close);
            return;
        }
        // Passing the old controller lets Fresco reuse it for the view instead of starting from
        // nothing.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setOldController(oldController)
                .build();
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(
                SollavoApplication.getAppContext().getResources()).build();
        listener.preparedToLoadImage(controller, hierarchy);
        listener.onCloseItemSetup(R.drawable.ic_close);
    }

    public void setUpGravity() {
        String gravity = param(PARAM_GRAVITY);
        int value;
        // The match ignores case: center gives CENTER_HORIZONTAL, end or right gives END, and any
        // other value, an empty one included, gives START.
        if ("center".equalsIgnoreCase(gravity)) {
            value = Gravity.CENTER_HORIZONTAL;
        } else if ("end".equalsIgnoreCase(gravity) || "right".equalsIgnoreCase(gravity)) {
            value = Gravity.END;
        } else {
            value = Gravity.START;
        }
        listener.gravityChanged(value);
    }

    /**
     * The subscription terms of the client, as HTML.
     */
    public void fetchHTMLDescription() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Missing features or missing terms give an empty string, which renders as empty text.
        String terms = features != null && features.getDetailedTerms() != null ? features.getDetailedTerms() : "";
        // Android N and later take the compact-mode flag, while earlier versions only offer the
        // one-argument form.
        Spanned description = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(terms, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(terms);
        listener.htmlDescriptionFetched(description);
    }

    public void requestPremiumShows() {
        // Captured now and compared in both callbacks. For example, a request sent at 0 whose
        // answer arrives after destroy() has moved the counter to 1 is ignored.
        final int generation = requestGeneration;
        model.requestPremiumPosts(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model answer) {
                if (generation != requestGeneration) {
                    return;
                }
                listener.fetchedPremiumPosts(new ArrayList<>(((PostsModel) answer).getPosts()));
            }

            @Override
            public void onFailure(ModelRequest request, Throwable t, String message) {
                if (generation != requestGeneration) {
                    return;
                }
                LogD("Premium posts failed: " + message);
                listener.failedToFetchPremiumPosts();
            }
        });
    }

    public String getErrorMessage() {
        return LocaleUtils.getInstance().getString(R.string.screens_premium_error);
    }

    /**
     * A subtitle longer than the lines shown is cut and ends with a "more" link.
     */
    public void checkMoreVisibility(Layout layout) {
        String subtitle = getSubtitle();
        int cut = -1;
        // With a layout, a subtitle of more than three lines is cut at the end of the third line;
        // without a layout, more than 140 characters are cut at 140; anything shorter stays as it
        // is.
        if (layout != null && layout.getLineCount() > SUBTITLE_MAX_LINES) {
            cut = layout.getLineEnd(SUBTITLE_MAX_LINES - 1);
        } else if (layout == null && subtitle.length() > SUBTITLE_MAX_CHARS) {
            cut = SUBTITLE_MAX_CHARS;
        }
        if (cut < 0) {
            return;
        }
        String more = LocaleUtils.getInstance().getString(R.string.screens_premium_more);
        // Room for the ellipsis and the link on the last line.
        cut = Math.max(0, Math.min(cut, subtitle.length()) - more.length() - 2);
        SpannableStringBuilder shortened = new SpannableStringBuilder(subtitle.substring(0, cut).trim()).append("… ");
        // The link span starts after the ellipsis and the space, so it covers only the link text.
        int start = shortened.length();
        shortened.append(more);
        // Only the appended link is clickable, and a click reports moreClick to the screen.
        shortened.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.moreClick();
            }
        }, start, shortened.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        listener.onSubtitleChanged(shortened);
    }

    /**
     * Shows the whole subtitle.
     */
    public void onMoreButtonClick(Context context, CharSequence subtitle) {
        // The dialog shows the text passed in, not getSubtitle(), so the caller chooses what
        // appears.
        new AlertDialog.Builder(context)
                .setTitle(getToolbarTitle())
                .setMessage(subtitle)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void LogD(String message) {
        Logger.logD(TAG + " " + message);
    }

    public void handleItemPressed(boolean isSubscribed, PostModel post) {
        // The post is kept even when the user is not subscribed, so handleSelectedItem can retry
        // the same post later.
        selectedPost = post;
        if (isSubscribed) {
            listener.openSelectedPost(createPostArguments(post));
        } else {
            listener.userNotSubscribed();
        }
    }

    /**
     * Opens the post the user picked last, once the subscription is settled.
     */
    public void handleSelectedItem(boolean subscribed) {
        if (selectedPost != null) {
            // The flag is still checked, so a false value reports userNotSubscribed again instead
            // of opening the post.
            handleItemPressed(subscribed, selectedPost);
        }
    }

    /**
     * Extras of the full player for the post's show.
     */
    private Bundle createPostArguments(PostModel post) {
        Bundle args = new Bundle();
        args.putParcelable(ExpandedPlayerActivity.SHOW_MODEL_KEY, post.getShow());
        args.putBoolean(ExpandedPlayerActivity.AUTOPLAY, true);
        args.putBoolean(ExpandedPlayerActivity.ISPLAYABLE, true);
        args.putBoolean(ExpandedPlayerActivity.AS_HOME_KEY, false);
        // Always true, because these arguments are built only on the subscribed path of
        // handleItemPressed.
        args.putBoolean(ExpandedPlayerActivity.USER_SUBSCRIBED_KEY, true);
        args.putBoolean(ExpandedPlayerActivity.USER_LOGGEDIN_KEY, model.isUserRegistered());
        // The add date is set only for posts that have a calendar.
        if (post.getCalendar() != null) {
            args.putString(ExpandedPlayerActivity.ADD_DATE_KEY, DateHelper.getPlayerTime(post.getCalendar()));
        }
        // The page's source parameter is passed through, as an empty string when the page had
        // none.
        args.putString(PARAM_SOURCE, param(PARAM_SOURCE));
        return args;
    }
}
