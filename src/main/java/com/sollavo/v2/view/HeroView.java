/*
 * Shows the hero area of a screen: title, subtitle, like bar and a large image loaded through
 * Fresco, taking turns with a native ad. The constructor reads the isFullPlayer attribute and
 * chooses between old and new hero. It inflates one of five layouts and wires the child views.
 * Five seconds later it may create a HeroAdSwitcher, whose callbacks swap visibility between the
 * ad and the hero container on the main thread. Callers fill in content through setModel, setShow,
 * setSong or setPost, which set the text and then load the image. Lifecycle events, delivered once
 * the view is added as an observer, stop, pause or restart the switcher.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

public class HeroView extends FrameLayout implements LifecycleObserver {

    public static final String HERO_VIEW_TAG = "HeroViewTag";
    /**
     * Delay in ms before setupAdSwitcher decides whether to create the switcher.
     */
    private static final int TIME_TO_SHOW_SHOW_FULL_PLAYER = 5000;

    /**
     * Kept so onFinalImageSet can fetch the decoded image for the same request again.
     */
    private ImageRequest request;

    private ViewGroup likeBarContainer;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private LikeView mLikeView;
    private RatioImageView mIvImage;
    private String mImageUrl;
    private boolean useMeasuredDimension = false;
    /**
     * True unless the constructor's applet and station checks select the new layout. It also picks
     * FIT_XY for blurred images in setImage and FrameLayout params in configureHeroImage.
     */
    private boolean useOldHero = true;
    private boolean isSongHero = false;
    Bitmap relatedBitmap;
    private boolean mBlurBackground;
    private ImageUtils mImageUtils;
    private float imageRatio;
    private NativeAdView heroAd;
    private View heroContainer;
    boolean isFullPlayer;
    boolean isAdAvailable;
    HeroAdSwitcher switcher;
    /**
     * Counts consecutive load failures for onFailure's retry rule.
     */
    private int failCount;
    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");
            // Below five failures, clearing mImageUrl lets the next setImage with the same URL
            // load again instead of returning early. The sixth failure resets the count and keeps
            // the URL, so the next call with that URL is skipped. For example, failures one to
            // five each allow a retry, and failure six stops it.
            if (failCount < 5) {
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            // Fetches the decoded image for the same request again to keep its bitmap. If the
            // result is not ready yet, or is not a bitmap (an animation), the previous
            // relatedBitmap stays. The result and the data source are closed after the blur.
            DataSource<CloseableReference<CloseableImage>> imageSource = Fresco.getImagePipeline()
                .fetchDecodedImage(request, getContext());
            CloseableReference<CloseableImage> result = imageSource.getResult();

            //keep the decoded bitmap of the current image
            if (result != null && result.get() instanceof CloseableBitmap)
                relatedBitmap = ((CloseableBitmap) result.get()).getUnderlyingBitmap();

            if (mBlurBackground) {

                try {
                    if (relatedBitmap != null) {
                        // The blur works on a copy, so the pipeline's own bitmap is left
                        // unchanged; if the copy fails and returns null, the blur is skipped.
                        Bitmap bmp = relatedBitmap.copy(relatedBitmap.getConfig(),false);
                        if (bmp != null) {
                            Bitmap blurredBackground = mImageUtils.getBlurredBackground(bmp, 160, 90);

                            if (blurredBackground != null && !blurredBackground.isRecycled()) {
                                ImageUtils.setBackground(mIvImage, blurredBackground);
                            }
                        }
                    }
                } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimension(true);
                    mIvImage.invalidate();
                }
            }
            CloseableReference.closeSafely(result);
            imageSource.close();
        }


    };

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeroView, 0, 0);

        try {
            // The isFullPlayer attribute selects the full-player layout.
            isFullPlayer = typedArray.getBoolean(R.styleable.HeroView_isFullPlayer, false);
        } finally {
            typedArray.recycle();
        }

        // useOldHero ends false only when the applet id is "GALATZ" and the current station is one
        // of the two listed ids; every other case keeps the old hero.
        useOldHero = false;

        isAdAvailable = true;
        failCount = 0;

        if(AppConfigDataStore.getInstance().getAppletID().equals("GALATZ")) {
            if(!SollavoDataStore.getInstance().getCurrentStationId().equals("16035") &&
                    !SollavoDataStore.getInstance().getCurrentStationId().equals("49428")) {
                useOldHero = true;
            }
        } else {
            useOldHero = true;
        }


        initView(context);
    }

    private void initView(Context context) {

        // The full player takes precedence over everything. Otherwise the layout is old or new
        // hero, each in an RTL or LTR variant chosen by the current locale; for example, not full
        // player, new hero and an RTL locale give view_hero_rtl.
        int idOfLayout = !isFullPlayer ? !useOldHero ?
                (LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl : R.layout.view_hero) :
                (LocaleUtils.getInstance().isRtlLocale() ?
                        R.layout.view_hero_rtl_old : R.layout.view_hero_old) : R.layout.view_hero_full_player;

        LayoutInflater.from(context).inflate(idOfLayout, this, true);

        // The layout editor preview stops here, before the data stores and child views are
        // touched.
        if (isInEditMode()) {
            return;
        }

        mTvTitle = findViewById(R.id.hero_title);
        mTvSubtitle = findViewById(R.id.hero_subtitle);
        mLikeView = findViewById(R.id.hero_like_view);
        mIvImage = findViewById(R.id.hero_img);
        ImageUtils.addImg(mIvImage);
        likeBarContainer = findViewById(R.id.newHeroLikeBarContainer);
        mImageUtils = new ImageUtils(context);

        heroAd = findViewById(R.id.heroAd);
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();

        // The ad view receives an ads model only when both the client features and their ads entry
        // exist.
        if(clientFeaturesModel != null) {
            AdsModel adsModel = clientFeaturesModel.getFeatureAds();
            if(adsModel != null) {
                heroAd.attachAdsModel(adsModel);
            }
        }

        heroContainer = findViewById(R.id.heroContainer);

        // Gives this view the transition name "hero" for shared-element transitions.
        ViewCompat.setTransitionName(this, "hero");

        setupAdSwitcher();
    }

    private void setBmpImage(String streamUrl) {
        try {
            mIvImage.setImageBitmap(PreferenceSettings.getInstance().readShowBitmap(streamUrl, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAdSwitcher() {
        // A Handler built with no looper uses the constructing thread's looper, so the constructor
        // must run on a thread that has one, normally the main thread.
        new Handler().postDelayed(() -> {
            // If ads are turned off or no ad is ready when the delay ends, no switcher is created
            // for this view, and the lifecycle methods then do nothing.
            if(!isAdAvailable || !heroAd.isAdAvailable())
                return;

            switcher = new HeroAdSwitcher(getContext(), type -> {
                Handler uiHandler = new Handler(Looper.getMainLooper());

                // Posted to the main looper so the visibility changes happen on the UI thread,
                // whichever thread the switcher calls back on.
                uiHandler.post(() -> {
                    switch (type) {
                        case HEROVIEW:
                            Logger.logD("HeroView: switch to display an ad");
                            // HEROVIEW brings the ad in, but only if it has not failed; otherwise
                            // the hero stays. INVISIBLE keeps the hero's space, so the layout does
                            // not shift.
                            if (heroAd != null && !heroAd.isAdFailed()) {
                                heroAd.setVisibility(VISIBLE);
                                heroContainer.setVisibility(INVISIBLE);
                            }
                            break;
                        case AD:
                            Logger.logD("HeroView: switch to display a HeroView");
                            if (heroAd != null) {
                                // AD hides the ad and fetches the next one while the hero becomes
                                // visible again.
                                heroAd.setVisibility(GONE);
                                heroAd.fetchAd();
                            }
                            heroContainer.setVisibility(VISIBLE);
                            break;
                        default:
                            break;

                    }
                });
            });
        },TIME_TO_SHOW_SHOW_FULL_PLAYER);
    }

    /**
     * These hooks fire only when the view is registered with a Lifecycle, and do nothing until the
     * switcher exists. Destroy and pause block ad requests, and resume allows them again and
     * restarts the switcher.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void clearSwitchTimer() {
        if(isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(false);
            switcher.clearTimer();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void startSwitchTimer() {
        if(isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(true);
            switcher.setup(true);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stopSwitchTimer() {
        if(isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(false);
            switcher.setup(false);
        }
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public boolean getIsSongHero(){
        return isSongHero;
    }

    public Bitmap getRelatedBitmap(){
        return relatedBitmap;
    }

    public void hideLikeView() {
        likeBarContainer.setVisibility(INVISIBLE);
    }

    public void needToUseMeasuredDimension(boolean status){
        useMeasuredDimension = status;
    }

    public void setAdAvailable(boolean adAvailable) {
        isAdAvailable = adAvailable;

        // Turning ads off stops the switcher and blocks requests; turning them on only sets the
        // flag.
        if(!isAdAvailable && switcher != null) {
            switcher.clearTimer();
            heroAd.setAllowAdRequest(false);
        }
    }

    public void setAllowAdRequest(boolean allowAdRequest) {
        // Ad requests are allowed only while both this argument and isAdAvailable are true.
        heroAd.setAllowAdRequest(allowAdRequest && isAdAvailable);
        heroAd.fetchAd();
    }

    @SuppressWarnings("SameParameterValue")
    public void setBlurBackground(boolean blurBackground) {
        this.mBlurBackground = blurBackground;
    }

    public void setImage(String imageUrl) {

        // The same non-empty URL as the last call returns at once, so binding the same content
        // again does not reload the image; onFailure clears mImageUrl to allow a retry.
        if (!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(imageUrl))
            return;

        ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;


        // A blurred background on the old hero stretches the image with FIT_XY; every other case
        // crops it to fill.
        if (mBlurBackground && useOldHero) {
            scaleType = ScalingUtils.ScaleType.FIT_XY;
        }

        // A ratio of zero, the default, leaves the view's current ratio alone; a positive stored
        // ratio overrides one set directly, as setPost does.
        if(imageRatio > 0) {
            mIvImage.setImageRatio(imageRatio);
        }

        mImageUrl = imageUrl;


        // Stored in the field so onFinalImageSet fetches the same request. Progressive rendering
        // shows partial progressive JPEGs while they load.
        request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mImageUrl))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .build();
        // setOldController hands over the view's current controller so the pipeline can reuse it
        // rather than build one from scratch.
        AbstractDraweeController imagesController =
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setAutoPlayAnimations(true)
                        .setControllerListener(controllerListener)
                        .setOldController(mIvImage.getController())
                        .build();

        // A new hierarchy on each call applies the chosen scale type and the placeholder shown
        // when loading fails.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(scaleType)

                .setFailureImage(R.drawable.album_cover_placeholder)
                .build();

        mIvImage.setHierarchy(hierarchy);
        mIvImage.setController(imagesController);
    }



    public void setImageRatio(float ratio) {
        imageRatio = ratio;
    }

    public void setLikeViewVisibility(boolean isVisible) {
        Logger.logD("HeroView: set like/dislike visibility to " + (isVisible ? "VISIBLE" : "GONE"));
        mLikeView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setModel(Model model, LikeView.LikeViewState state) {

        // A model that is neither a show nor a song is ignored.
        if(model instanceof ShowModel) {
            setShow((ShowModel) model, state);
        }

        if(model instanceof SongModel) {
            setSong((SongModel) model, state);
        }
    }

    public void setPost(PostModel post, LikeView.LikeViewState state) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // Sets the ratio on the image view directly, but setImage then replaces it if
        // setImageRatio stored a positive ratio earlier; for example, a stored 1.5 wins over the
        // post's value.
        mIvImage.setImageRatio((float) post.getImageRatio(1.7777777910232544));
        setImage(post.getImageUrl());
        isSongHero = false;
        mLikeView.setSong(post.getSong(), state);
    }

    public void setShow(ShowModel show, LikeView.LikeViewState state) {
        setTitle(show.getName());
        setSubtitle(show.getSummary());

        // Offline, the image comes from a bitmap saved for the show's stream URL instead of the
        // network; read errors are printed and leave the current image in place.
        if (ConnectionListener.getInstance().checkConnection()){
                setImage(show.getImageUrl());
            }
        else
                setBmpImage(show.getStreamUrl());

        isSongHero = false;

        mLikeView.setShow(show, state);
    }

    public void setShowInfoVisibility(boolean infoVisible) {
        // INVISIBLE rather than GONE keeps the text's space, so the layout does not shift.
        int infoVisibility = infoVisible ? View.VISIBLE : View.INVISIBLE;
        mTvTitle.setVisibility(infoVisibility);
        mTvSubtitle.setVisibility(infoVisibility);
    }

    public void setSong(SongModel song, LikeView.LikeViewState state) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());

        isSongHero = true;

        mLikeView.setSong(song, state);
    }

    public void setSubtitle(CharSequence subtitle) {
        // An empty or null subtitle hides the view but keeps its space; the title has no such
        // check.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);

        } else {
            mTvSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }


    public void setTopMargin(int topMargin) {
        if(isAdAvailable) {
            // The cast needs heroAd's layout params to be RelativeLayout params, which means its
            // parent is a RelativeLayout; otherwise it throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) heroAd.getLayoutParams();
            params.topMargin = topMargin;
            heroAd.setLayoutParams(params);
        }
    }

    public void showLikeView() {
        likeBarContainer.setVisibility(VISIBLE);
    }

    public void configureHeroImage() {
        // Deferred by 200 ms on the current thread's looper; the height read below is this view's
        // height at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params;

                // Inside this FrameLayout subclass, LayoutParams resolves to
                // FrameLayout.LayoutParams; the new hero gets plain ViewGroup params instead.
                if (isFullPlayer || useOldHero) {
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                } else {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                // On API 17 and below the image gets this view's current pixel height instead of
                // MATCH_PARENT.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.height = getHeight();
                }

                mIvImage.setLayoutParams(params);
                mIvImage.useMeasuredDimension(true);
                mIvImage.invalidate();
            }
        }, 200);
    }

    /**
     * Unlike the other setShow, this one uses the description and an explicit URL, has no offline
     * fallback, and leaves the like view untouched.
     */
    public void setShow(ShowModel show, String imageUrl) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(imageUrl);
        isSongHero = false;
    }
}
