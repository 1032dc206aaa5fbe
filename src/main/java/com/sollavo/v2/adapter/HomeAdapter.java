/*
 * Feeds a RecyclerView home screen where position 0 can be a hero banner and every later row is a
 * tile. The hero appears only when a hero type is set and the matching show or song is present,
 * and then every tile index is shifted down by one. Setters for the hero image, ratio, type, show
 * and song refresh the list only when the stored value really changes. The two holder classes read
 * the adapter's shared fields while binding and report taps through OnItemClickListener.
 * removeObserver should be called when the host is done so the last hero view stops watching the
 * lifecycle.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Uses two view-type families: TYPE_SHOW or TYPE_SONG for the hero at position 0, and TYPE_FEED
 * for every tile row.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = HomeAdapter.class.getSimpleName();

    private static final int TYPE_FEED = 2;
    private static final int TYPE_SHOW = 0;
    private static final int TYPE_SONG = 1;

    /**
     * Tile data owned by the adapter. setFeed replaces the contents, so callers' lists are never
     * kept.
     */
    private final List<TileModel> mTiles = new ArrayList<>();

    /**
     * Hero image URL. It is shown only when the hero type is IMAGE and a show is also set.
     */
    private String mHeroImage;

    private float mHeroRatio;

    /**
     * Null means no hero is shown at all, since getItemViewType then returns TYPE_FEED for
     * position 0.
     */
    private FeedModel.HeroType mHeroType;

    private ShowModel mCurrentShow;

    private Context context;

    private SongModel mPlayingSong;

    private OnItemClickListener mListener;

    private Lifecycle lifecycle;
    /**
     * Most recently created hero view. It is kept so that removeObserver and setAllowAdRequest can
     * reach it after creation.
     */
    private HeroView heroView;

    /**
     * Chooses between the two tile layouts and changes title gravity, subtitle text, image scaling
     * and corner radius throughout the holders.
     */
    private boolean isTileHasMargins = false;
    private boolean isAdAvailable = false;

    /**
     * Reads the column count and ad flags once at construction, so later feature changes need a
     * new adapter. Margins apply only to a 3-column grid that enables tile margins.
     */
    public HomeAdapter(Context context, Lifecycle lifecycle) {
        try {
            this.context = context;
            this.lifecycle = lifecycle;
            PageFeatureModel featuresModel = SollavoDataStore.getInstance().getFeaturesModel();
            if (featuresModel != null) {
                isTileHasMargins = featuresModel.getNumOfColumns() == 3 && featuresModel.getUseTileMargin();
                isAdAvailable = featuresModel.isExtraAdAvailable();
            }
        } catch (final NullPointerException error) {
            error.printStackTrace();
            isTileHasMargins = true;
            isAdAvailable = false;
        }
    }

    /**
     * Stored here so that a hero view created after setAllowAdRequest still gets the current flag
     * in onCreateViewHolder.
     */
    private boolean allowAdRequest = false;

    /**
     * The hero height is 30 percent of the screen height, multiplied before dividing to keep
     * integer precision. For example, a 1920 px height gives 30*1920/100 = 576 px.
     */
    private int calculateHeroHeight(final Context ctx) {
        final Resources resources = ctx.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        return 30 * metrics.heightPixels / 100;
    }

    /**
     * Maps an adapter position to an index in mTiles by subtracting one when a hero occupies
     * position 0. With a hero, position 3 maps to tile 2. The adapter's NO_POSITION (-1) maps to
     * -2, which callers reject as negative.
     */
    private int getTilePosition(final int position) {
        final int firstRowType = getItemViewType(0);
        return firstRowType != TYPE_FEED ? position - 1 : position;
    }

    @Override
    public int getItemCount() {
        // For example, 10 tiles plus a hero gives 11 rows, and 10 tiles without a hero gives 10.
        return mTiles.size() + (getItemViewType(0) != TYPE_FEED ? 1 : 0); // Hero view takes the first position
    }

    @Override
    public int getItemViewType(int position) {
        // An IMAGE or SHOW hero needs a current show. A SONG hero prefers the playing song and
        // falls back to the show. For example, with type SONG, no song and a show set, the result
        // is TYPE_SHOW. In every other case position 0 is an ordinary tile.
        if (position == 0 && mHeroType != null) {

            switch (mHeroType) {
                case IMAGE:
                case SHOW:
                    if (mCurrentShow != null) return TYPE_SHOW;
                    break;
                case SONG:
                    if (mPlayingSong != null) return TYPE_SONG;
                    else if (mCurrentShow != null) return TYPE_SHOW;
                    break;
            }
        }
        return TYPE_FEED;
    }

    /**
     * Reports whether position 0 counts as a header. Unlike getItemViewType, an IMAGE or SHOW hero
     * also counts when only a hero image is set.
     */
    public boolean isHeader(int position) {
        boolean ret = false;
        if (position == 0 && mHeroType != null) {
            switch (mHeroType) {
                case IMAGE:
                case SHOW:
                    ret = mCurrentShow != null || !TextUtils.isEmpty(mHeroImage);
                    break;
                case SONG:
                    ret = mPlayingSong != null || mCurrentShow != null;
                    break;
            }
        }
        return ret;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        Log.e("Timing", "BindViewHolder with position - " + position);
        // The holder's own view type decides the cast, so each holder gets only the bind method it
        // defines.
        if (holder.getItemViewType() == TYPE_FEED)
            ((TileViewHolder) holder).bindTile(position);
        else
            ((HeroViewHolder) holder).bindHero();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        Log.e("Timing", "onCreateViewHolder");

        // Each hero holder creates a new HeroView and registers it with the lifecycle. The field
        // then points to the newest one, so only that one is reachable by removeObserver.
        if (viewType != TYPE_FEED) {

            heroView = new HeroView(parent.getContext());
            int heroHeight = calculateHeroHeight(parent.getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heroHeight);
            heroView.setLayoutParams(params);
            heroView.setAdAvailable(this.isAdAvailable);
            if (lifecycle != null)
                lifecycle.addObserver(heroView);
            heroView.setAllowAdRequest(allowAdRequest);
            return new HeroViewHolder(heroView);
        }

        // Picks the layout from the margin setting computed in the constructor.
        int res = isTileHasMargins ? R.layout.item_home_tile : R.layout.item_home_tile_new;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(res, parent, false);

        Log.e("Timing", "onCreateViewHolder. Created TileViewHolder");
        return new TileViewHolder(view);
    }

    /**
     * Detaches only the most recently created hero view from the lifecycle.
     */
    public void removeObserver() {
        if (lifecycle != null && heroView != null) {
            lifecycle.removeObserver(heroView);
        }
    }

    public void setAllowAdRequest(boolean allowAdRequest) {
        this.allowAdRequest = allowAdRequest;
        if (heroView != null)
            heroView.setAllowAdRequest(allowAdRequest);
    }

    /**
     * The show must not be null, because equals is called on it.
     */
    public void setCurrentShow(final ShowModel show) {

        Log.d(TAG, "setting current show");

        final boolean isEqualsToStored = show.equals(mCurrentShow);
        if (!isEqualsToStored) {
            mCurrentShow = show;
        }
        // With a SONG hero the show is only a fallback, so while a song plays a changed show is
        // stored without a refresh; it appears on the next rebind.
        final boolean isDataUpdatedForTheType =
                mHeroType == null || mHeroType != FeedModel.HeroType.SONG || mPlayingSong == null;

        if (!isEqualsToStored && isDataUpdatedForTheType) {
            Log.d(TAG, "current show is set");
            notifyDataSetChanged();
        }
    }

    /**
     * A null list simply empties the feed. The list always refreshes, even if the tiles are
     * unchanged.
     */
    public void setFeed(final List<TileModel> tiles) {
        mTiles.clear();
        if (tiles != null) {
            mTiles.addAll(tiles);
        }
        notifyDataSetChanged();
    }

    public void setHeroImage(final String image) {
        // A null stored image always counts as a change, so the first call refreshes even when the
        // new value is also null.
        if (mHeroImage == null || !mHeroImage.equals(image)) {
            mHeroImage = image;
            notifyDataSetChanged();
        }
    }

    public void setHeroRatio(final float ratio) {
        // Uses exact float comparison, so any small difference triggers a refresh.
        if (mHeroRatio != ratio) {
            mHeroRatio = ratio;
            notifyDataSetChanged();
        }
    }

    public void setHeroType(final FeedModel.HeroType heroType) {
        // A null stored type always refreshes, including when null is passed again.
        if (mHeroType == null || mHeroType != heroType) {
            mHeroType = heroType;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Null is accepted and clears the song. Because equality needs a stored song, a call with a
     * null stored song always counts as a change, even when the new song is also null.
     */
    public void setPlayingSong(final SongModel song) {

        Log.d(TAG, "setting current song");

        final boolean isEqualsToStored =
                (mPlayingSong != null) && mPlayingSong.equals(song);

        if (!isEqualsToStored) mPlayingSong = song;

        // A song matters only to a SONG hero or when no hero type is set. Under IMAGE or SHOW the
        // song is stored silently.
        final boolean isDataUpdatedForTheType =
                mHeroType == null || mHeroType == FeedModel.HeroType.SONG;

        if (isDataUpdatedForTheType && !isEqualsToStored) {
            Log.d(TAG, "current song is set");
            notifyDataSetChanged();
        }
    }

    public class HeroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        HeroView heroView;

        HeroViewHolder(View v) {
            super(v);
            heroView = (HeroView) v;
            // The blur background is turned off only for the full radio app configuration.
            heroView.needToUseMeasuredDimension(false);
            heroView.setBlurBackground(!AppConfigDataStore.getInstance().isFullSollavoRadioApp());
            heroView.setOnClickListener(this);
        }

        /**
         * The ratio is applied first, then content is chosen by the holder's view type. With a
         * SHOW view type, an IMAGE hero type that has a non-empty URL shows the plain image
         * without the like view. Otherwise the current show is displayed with its like view.
         */
        void bindHero() {
            heroView.setImageRatio(mHeroRatio);
            switch (getItemViewType()) {
                case TYPE_SHOW: {
                    if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
                        heroView.hideLikeView();
                        heroView.setImage(mHeroImage);
                    } else {
                        heroView.showLikeView();
                        heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME);
                    }
                    break;
                }
                case TYPE_SONG: {
                    heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME);
                    break;
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Hero taps reach the listener only for a SHOW hero type whose position still resolves
            // to TYPE_SHOW. The view type is checked again at click time because the data may have
            // changed since binding.
            if (mListener == null) return;
            if (mHeroType != FeedModel.HeroType.SHOW) return;
            if (HomeAdapter.this.getItemViewType(getAdapterPosition()) != TYPE_SHOW) return;
            mListener.onHeroClick(mCurrentShow, heroView);
        }
    }

    public class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        /**
         * Square tile size in pixels, set only when there are at most two columns. It stays 0 for
         * wider grids.
         */
        int defaultHeight = 0;
        TextView tvTitle;
        TwitterTextView tvSubtitle;
        SimpleDraweeView ivImage;
        ImageView socialImg;
        View itemView;
        ViewGroup textContainer;
        CardView webTile;
        CardView originalTile;
        WebView tileWebView;
        ViewGroup imagesContainer;
        int numOfColumns;

        /**
         * The whole lookup runs in a try block. If any step throws, the exception is printed and
         * the remaining fields stay null or 0.
         */
        TileViewHolder(View v) {
            super(v);
            try {
                itemView = v;
                tvTitle = v.findViewById(R.id.home_tile_title);
                socialImg = v.findViewById(R.id.social_icon);
                // In the margin layout, outside the Galatz app, right-to-left locales right-align
                // the title.
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp() && LocaleUtils.getInstance().isRtlLocale()) {
                    tvTitle.setGravity(Gravity.RIGHT);
                }
                tvSubtitle = v.findViewById(R.id.home_tile_subtitle);
                ivImage = v.findViewById(R.id.home_tile_image);
                imagesContainer = v.findViewById(R.id.images_container);
                textContainer = v.findViewById(R.id.tile_text_container);
                webTile = v.findViewById(R.id.webTileHolder);
                originalTile = v.findViewById(R.id.originalTileHolder);
                tileWebView = v.findViewById(R.id.tileWebView);
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);

                numOfColumns = SollavoDataStore.getInstance().getClientFeatures().getNumOfColumns();
                DisplayMetrics metrics = v.getContext().getResources().getDisplayMetrics();

                // One or two columns make square tiles of screen width divided by the column
                // count. For example, 1080 px across two columns gives 540x540. Three or more
                // columns keep the inflated layout size.
                if (numOfColumns <= 2) {
                    defaultHeight = metrics.widthPixels / numOfColumns;
                    v.setLayoutParams(new GridLayoutManager.LayoutParams(defaultHeight, defaultHeight));
                }

                // A single column lets the text wrap its content. Otherwise the text takes weight
                // 40, which setImage's 60-weight image container complements.
                if (numOfColumns == 1)
                    textContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                else
                    textContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 40f));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Resizes the image area for the current tile. The margin layout leaves it alone except in
         * the Galatz app.
         */
        private void changeImageContainerSize(boolean fillImage) {
            if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp())
                return;

            LinearLayout.LayoutParams layoutParams;
            // With no image, the container wraps its content and any card loses its corner radius
            // and compat padding, so the text fills the tile edge to edge.
            if (fillImage) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (imagesContainer instanceof CardView) {
                    ((CardView) imagesContainer).setRadius(0);
                    ((CardView) imagesContainer).setUseCompatPadding(false);
                }
            } else {
                // With an image, the container takes weight 60 against the text's 40. A single
                // column uses a fixed 60 percent of defaultHeight instead, for example 1080 * 60 /
                // 100 = 648 px.
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 60f);
                if (numOfColumns == 1)
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (defaultHeight * 60 / 100));
            }
            // A single-column tile is then set to wrap its content, so its fixed square height no
            // longer applies.
            if (numOfColumns == 1) {
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            imagesContainer.setLayoutParams(layoutParams);
        }


        @DrawableRes
        private int getDrawableResId(final TileModel model) {

            int resId;

            // Any right-to-left locale gets the mirrored icons.
            boolean isRtl = LocaleUtils.getInstance().isRtlLocale();

            // Each known tile type maps to a fixed icon. Untyped tiles are told apart by a
            // case-insensitive click URL scheme: "market:" and "whatsapp:" have their own icons,
            // and anything else, including an empty URL, falls back to the article icon.
            switch (model.getType()) {
                case FACEBOOK: {
                    resId = isRtl ? R.drawable.ic_tile_facebook_rtl : R.drawable.ic_tile_facebook;
                    break;
                }
                case TWITTER: {
                    resId = isRtl ? R.drawable.ic_tile_twitter_rtl : R.drawable.ic_tile_twitter;
                    break;
                }
                case INSTAGRAM: {
                    resId = isRtl ? R.drawable.ic_tile_instagram_rtl : R.drawable.ic_tile_instagram;
                    break;
                }
                case VIDEO: {
                    resId = isRtl ? R.drawable.ic_tile_video_rtl : R.drawable.ic_tile_video;
                    break;
                }
                case STREAM:
                case LISTEN_AGAIN: {
                    resId = isRtl ? R.drawable.ic_tile_listen_rtl : R.drawable.ic_tile_listen;
                    break;
                }
                case PODCAST: {
                    resId = isRtl ? R.drawable.ic_tile_podcast_rtl : R.drawable.ic_tile_podcast;
                    break;
                }
                case PRIVATE_COLLECTION: {
                    resId = isRtl ? R.drawable.ic_tile_private_collection_rtl : R.drawable.ic_tile_private_collection;
                    break;
                }
                case PAGE_LINK: {
                    resId = isRtl ? R.drawable.link_rtl : R.drawable.link;
                    break;
                }
                default: {
                    final String clickUrl = model.getClickUrl();
                    if (!TextUtils.isEmpty(clickUrl) && clickUrl.toLowerCase().startsWith("market:")) {
                        resId = isRtl ? R.drawable.ic_tile_playmarket_rtl : R.drawable.ic_tile_playmarket;
                    } else if (!TextUtils.isEmpty(clickUrl) && clickUrl.toLowerCase().startsWith("whatsapp:")) {
                        resId = isRtl ? R.drawable.ic_tile_whatsap_rtl : R.drawable.ic_tile_whatsap;
                    } else {
                        resId = isRtl ? R.drawable.ic_tile_article_rtl : R.drawable.ic_tile_article;
                    }
                }
            }

            return resId;
        }

        public void bindTile(int position) {
            // The adapter position is converted to a tile index first, so a hero at position 0
            // never reaches mTiles.
            final TileModel model = mTiles.get(getTilePosition(position));

            // Web tiles show only the web card and load the source URL. Every other type shows the
            // native card. Both branches set visibility explicitly because recycled holders may
            // keep the other state.
            if (model.getType() == TileModel.Type.WEB) {
                webTile.setVisibility(View.VISIBLE);
                originalTile.setVisibility(View.GONE);

                tileWebView.clearFocus();
                // The web view eats every touch, so the page cannot scroll or be used. ACTION_UP
                // forwards one tap as a tile click.
                tileWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            onClick(v);
                        }
                        return true;
                    }
                });

                // The page loads at 100 percent scale with zoom turned off, scroll bars hidden,
                // and DOM storage, database and app cache turned on.
                tileWebView.getSettings().setLoadWithOverviewMode(true);
                tileWebView.getSettings().setUseWideViewPort(false);
                tileWebView.setInitialScale(100);
                tileWebView.getSettings().setBuiltInZoomControls(true);
                tileWebView.getSettings().setDisplayZoomControls(false);
                tileWebView.getSettings().setSupportZoom(false);
                tileWebView.getSettings().setAppCacheEnabled(true);
                tileWebView.getSettings().setDatabaseEnabled(true);
                tileWebView.getSettings().setDomStorageEnabled(true);
                tileWebView.setHorizontalScrollBarEnabled(false);
                tileWebView.setVerticalScrollBarEnabled(false);

                tileWebView.setWebChromeClient(new WebChromeClient());
                tileWebView.setWebViewClient(new WebViewClient());
                String userAgent = tileWebView.getSettings().getUserAgentString();
                tileWebView.getSettings().setUserAgentString(userAgent);

                tileWebView.loadUrl(model.getSourceUrl());
            } else {
                webTile.setVisibility(View.GONE);
                originalTile.setVisibility(View.VISIBLE);

                // Without margins, the native card uses the tab_indicator dimension as its corner
                // radius.
                if (!isTileHasMargins) {
                    originalTile.setRadius(context.getResources().getDimension(R.dimen.tab_indicator));
                }

                // In the Galatz app the title is never set from the model. It stays whatever the
                // recycled view holds and is hidden only when that text is empty.
                if (AppConfigDataStore.getInstance().isGalatzApp()) {
                    if (TextUtils.isEmpty(tvTitle.getText())) {
                        tvTitle.setVisibility(View.GONE);
                    }
                    tvSubtitle.setTextColor(ContextCompat.getColor(context, R.color.gray7));
                } else {
                    // Outside the Galatz app, visibility is reset first so that a recycled, hidden
                    // title can come back when the new tile has a title.
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(model.getTileTitle(tvTitle.getContext()));
                    if (TextUtils.isEmpty(tvTitle.getText())) {
                        tvTitle.setVisibility(View.GONE);
                    }
                    tvSubtitle.setTextColor(ContextCompat.getColor(context, R.color.tiles_subtitle_color));
                }

                // Social, video and podcast tiles never show a title, whichever branch set it
                // above.
                final EnumSet<TileModel.Type> clearSet = EnumSet.of(TileModel.Type.FACEBOOK,
                        TileModel.Type.TWITTER,
                        TileModel.Type.VIDEO,
                        TileModel.Type.PODCAST,
                        TileModel.Type.INSTAGRAM);
                if (clearSet.contains(model.getType())) {
                    tvTitle.setVisibility(View.GONE);
                }

                int iconResId = getDrawableResId(model);
                socialImg.setImageResource(iconResId);

                // Formatting is kept only for Twitter subtitles.
                tvSubtitle.setSuppressFormatting(model.getType() != TileModel.Type.TWITTER);
                // The margin layout outside the Galatz app shows the subtitle field for most types
                // but the title for STREAM. The other layout always shows the title.
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
                    if (model.getType() == TileModel.Type.STREAM)
                        tvSubtitle.setText(model.getTitle());
                    else
                        tvSubtitle.setText(model.getTileSubtitle());
                } else
                    tvSubtitle.setText(model.getTitle());

                // Without margins, subtitle size is 18 for one column and 12 otherwise. When the
                // title is hidden, the subtitle takes over the title's top padding so the spacing
                // stays the same.
                if (!isTileHasMargins) {
                    float textSize = numOfColumns == 1 ? 18 : 12;
                    tvSubtitle.setTextSize(textSize);
                    if (tvTitle.getVisibility() == View.GONE) {
                        tvSubtitle.setPadding(0, tvTitle.getPaddingTop(), 0, 0);
                    } else {
                        tvSubtitle.setPadding(0, 0, 0, 0);
                    }
                }
                // The image is set last, because it also resizes the image container against the
                // text laid out above.
                setImage(model);
            }
        }

        @Override
        public void onClick(final View view) {
            if (mListener != null) {
                // getAdapterPosition is -1 when the holder is not bound, which maps to a negative
                // index that is logged instead of dispatched.
                int pos = getTilePosition(getAdapterPosition());
                if (pos >= 0)
                    mListener.onTileClick(mTiles.get(pos), pos, itemView);
                else
                    Logger.logE("FATAL ERROR: Position less then 0");
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListener != null) {
                int pos = getTilePosition(getAdapterPosition());
                if (pos >= 0)
                    mListener.onLongTileClick(mTiles.get(pos), pos, itemView);
                else
                    Logger.logE("FATAL ERROR: Position less then 0");
            }
            // Returning true consumes the long press, so a normal click does not follow it.
            return true;
        }

        public void setImage(TileModel tile) {
            final String imageURL = tile.getImageUrl();
            // A tile without an image URL, or with a zero thumbnail width or height, hides the
            // image and lets the text fill the tile.
            if (TextUtils.isEmpty(imageURL) || tile.getThumbnailWidth() == 0 || tile.getThumbnailHeight() == 0) {
                ivImage.setVisibility(View.GONE);
                changeImageContainerSize(true);
                return;
            }
            ivImage.setVisibility(View.VISIBLE);
            changeImageContainerSize(false);
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageURL))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            // Passing the old controller lets a recycled view reuse its existing controller.
            // Animated images start playing on their own.
            final PipelineDraweeControllerBuilder controllerBuilder =
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(ivImage.getController())
                            .setAutoPlayAnimations(true);
            final AbstractDraweeController controller = controllerBuilder.setImageRequest(request)
                    .build();
            // The margin layout fits the whole image. Otherwise the image is cropped to fill the
            // area.
            ScalingUtils.ScaleType scaleType = isTileHasMargins ?
                    ScalingUtils.ScaleType.FIT_CENTER :
                    ScalingUtils.ScaleType.CENTER_CROP;
            // The same placeholder is used while loading and when loading fails.
            final GenericDraweeHierarchy hierarchy =
                    new GenericDraweeHierarchyBuilder(context.getResources())
                            .setFailureImage(R.drawable.album_cover_placeholder)
                            .setPlaceholderImage(R.drawable.album_cover_placeholder)
                            .setActualImageScaleType(scaleType)
                            .build();
            ivImage.setHierarchy(hierarchy);
            ivImage.setController(controller);
        }
    }

    /**
     * Callbacks for taps. The view passed along is the tapped hero or tile root view, for use as a
     * shared element.
     */
    public interface OnItemClickListener {
        /**
         * Called only for a SHOW hero that is showing the current show.
         */
        void onHeroClick(ShowModel show, final View sharedView);

        /**
         * The position is the index in the tile list, not the adapter position.
         */
        void onLongTileClick(final TileModel tile, final int position, final View sharedView);

        /**
         * Same index rule as onLongTileClick. Web tiles also land here when tapped.
         */
        void onTileClick(final TileModel tile, final int position, final View sharedView);
    }
}
