package com.sollavo.v2.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.adapter.SpeedListAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.MenuFragmentDialog
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.presenters.ExpandedPlayerRepository
import com.sollavo.v2.utils.ImageUtils
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.HeroView
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.MiniPlayerView
import com.sollavo.v2.view.MiniPlayerView.PlayerType
import com.bralevio.v2.rc.R

/**
 * This activity implements the YouTube listener interfaces itself, so the same instance gets
 * initialization, player-state and playback events. It is also the single click listener for the
 * five action icons, which onClick tells apart by view id.
 */
class ExpandedPlayerActivity : DrawerBaseActivity(), YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener,
        YouTubePlayer.PlaybackEventListener, ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener, View.OnClickListener {
    /**
     * Built in setupPlayerViewModel, which onCreate calls, or onNewIntent when it is still
     * uninitialized. Nearly every method and observer reads it, so it must be set before any view
     * callback or LiveData event.
     */
    lateinit var expandedViewModel: ExpandedPlayerViewModel

    /**
     * These are detached views, inflated with a null parent. ExpandedPlayerAdapter receives them
     * as pager pages, and the control and description fields below are looked up inside them, not
     * in the activity layout.
     */
    private lateinit var inflatedPlayerView: View
    private lateinit var inflatedPlayerDescriptionView: View

    private lateinit var pagerAdapter: ExpandedPlayerAdapter

    /**
     * Their selected state mirrors the rating sent by likeStateLiveData. Clicks on them reach
     * onClick.
     */
    private lateinit var likeAction: ImageView
    private lateinit var dislikeAction: ImageView
    private lateinit var moreActions: ImageView
    lateinit var favoriteStationActions: ImageView
    private lateinit var playlist: ImageView

    /**
     * Containers around the icons. setupPlayerButtons gives all of them one background drawable,
     * and their visibility changes with player type, home state, favorites state and playlist
     * availability.
     */
    private lateinit var playerPlaylistButton: LinearLayout
    private lateinit var playerFavoritesStation: LinearLayout
    private lateinit var playerLikeButton: LinearLayout
    private lateinit var playerDislikeButton: LinearLayout
    private lateinit var playerMoreButton: LinearLayout

    /**
     * Views on the description page. The show, song and page-refresh observers fill them, and
     * updateMiniPlayerUI fills the duration pair.
     */
    private lateinit var descriptionTitle: TextView
    private lateinit var descriptionSubtitle: TextView
    private lateinit var descriptionTime: TextView
    private lateinit var descriptionDuration: TextView
    private lateinit var descriptionTimeImg: ImageView
    private lateinit var descriptionDurationImg: ImageView
    private lateinit var descriptionText: TextView

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    var prerollAdBuilder: AlertDialog.Builder? = null
    var prerollAdView: WebView? = null

    /**
     * Reset to false on each onCreate. onStop reads it to decide whether exit handling still has
     * to run.
     */
    private var forceClosed: Boolean = false

    /**
     * Created once in setupMainComponents and reused for every menuLiveData emission.
     */
    private var actionsDialog: MenuFragmentDialog? = null

    /**
     * Null means no receiver is registered. observeDownloadNotifications creates and registers it,
     * and stopObservingDownloadNotifications unregisters it and clears the field.
     */
    private var _downloadManagerBroadcastReceiver: BroadcastReceiver? = null

    var shouldContinuePlayAfterPreroll = true
    /**
     * Holds the last value from homePlayerLiveData and is what isMainScreen() returns. It is false
     * until that LiveData emits.
     */
    private var isMainScreen = false

    /**
     * The order of steps matters. inflateMiniPlayer fills the view fields and hands over the mini
     * player that setupBottomSheetForVideo reads. The view model must exist before setupObservers
     * and setupBottomSheet query it. setupButtonsPress needs the icons found during inflation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The status bar colour is set only on Lollipop and later, where the window can draw
        // system bar backgrounds; that flag is needed for the colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.player_status_bar_color)
        }

        forceClosed = false
        setContentView(R.layout.expanded_player_activity)

        inflateMiniPlayer()

        setupPlayerViewModel(savedInstanceState)

        setupObservers()

        setupMainComponents()
        setupBottomSheet()
        configureHeroView()
        setupButtonsPress()

        setupBottomSheetForVideo()

    }

    /**
     * Asks the user to confirm, then calls addReminder. A false result means no show was found, so
     * only a toast appears; true also calls reminderAdded. The dialog is shown only when
     * GcmRegisterUtils.checkForLiveActivity(this) returns true; otherwise the built dialog is
     * dropped and nothing happens.
     */
    fun addReminderDialog() {
        Logger.logD(TAG + ": Display reminder dialog to user")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(LocaleUtils.getInstance().getString(R.string.add_reminder_dialog_title))
        builder.setMessage(LocaleUtils.getInstance().getString(R.string.add_reminder_dialog_message))

        builder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button)) { _, _ ->
            if (!expandedViewModel.addReminder()) {
                Logger.logD(TAG + ": Cannot find any show for reminding")
                Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.reminder_not_found_toast),
                        Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.reminder_added_toast), Toast.LENGTH_SHORT).show()
                expandedViewModel.reminderAdded()
            }
        }

        builder.setNegativeButton(LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title), ReminderCancelListener)
        if (GcmRegisterUtils.checkForLiveActivity(this)) {
            builder.show()
        }

    }

    /**
     * Looks up the HeroView by id for each call, so it must exist in expanded_player_activity.
     * Blur and show info are switched off before the image is configured, and invalidate then
     * requests a redraw.
     */
    private fun configureHeroView() {
        Logger.logD(TAG + " : Configure expanded player HeroView")

        findViewById<HeroView>(R.id.showDetailsHeroView).setBlurBackground(false)
        findViewById<HeroView>(R.id.showDetailsHeroView).setShowInfoVisibility(false)
        findViewById<HeroView>(R.id.showDetailsHeroView).configureHeroImage()
        findViewById<HeroView>(R.id.showDetailsHeroView).invalidate()
    }

    /**
     * The MiniPlayerView from the inflated page goes to setMiniPlayerView before anything reads
     * miniPlayerView. setupPlayerButtons runs last because it needs the button containers found
     * here.
     */
    private fun inflateMiniPlayer() {
        Logger.logD(TAG + " : Inflate an expanded player for View pager")


        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflatedPlayerView = inflater.inflate(R.layout.expanded_mini_player, null, false)
        inflatedPlayerDescriptionView = inflater.inflate(R.layout.description_player_view, null, false)

        setMiniPlayerView(inflatedPlayerView.findViewById<MiniPlayerView>(R.id.miniPlayer))

        likeAction = inflatedPlayerView.findViewById(R.id.likeAction)
        dislikeAction = inflatedPlayerView.findViewById(R.id.dislikeAction)
        moreActions = inflatedPlayerView.findViewById(R.id.moreActions)
        favoriteStationActions = inflatedPlayerView.findViewById(R.id.favoriteStationActions)
        playlist = inflatedPlayerView.findViewById(R.id.playlist)
        playerPlaylistButton = inflatedPlayerView.findViewById(R.id.playerPlaylistButton)
        playerFavoritesStation = inflatedPlayerView.findViewById(R.id.playerFavoritesStation)
        playerLikeButton = inflatedPlayerView.findViewById(R.id.playerLikeButton)
        playerDislikeButton = inflatedPlayerView.findViewById(R.id.playerDislikeButton)
        playerMoreButton = inflatedPlayerView.findViewById(R.id.playerMoreButton)

        descriptionTitle = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutTitle)
        descriptionSubtitle = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutSubtitle)
        descriptionTime = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDate)
        descriptionDuration = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDuration)
        descriptionTimeImg = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDateImg)
        descriptionDurationImg = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDurationImg)
        descriptionText = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDescription)

        setupPlayerButtons()
    }

    /**
     * Can run more than once. The receiver object is built only on the first call, but
     * registerReceiver runs on every call. Only DOWNLOAD_STATUS_CHANGED intents are passed on to
     * the view model.
     */
    private fun observeDownloadNotifications() {
        Logger.logD(TAG + " : Observer download notifications ")
        if (_downloadManagerBroadcastReceiver == null) {
            _downloadManagerBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED == intent.action) {
                        expandedViewModel.handleDownloadStateChanged(intent)
                    }
                }
            }
        }

        val filter = IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED)
        registerReceiver(_downloadManagerBroadcastReceiver, filter)
    }

    /**
     * After confirmation, removes the reminder and shows a toast; the view model gives no result
     * here. Like addReminderDialog, it is shown only when checkForLiveActivity returns true.
     */
    fun removeReminderDialog() {
        Logger.logD(TAG + ": Hide reminder dialog")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_title))
        builder.setMessage(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_message))

        builder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button)) { _, _ ->
            expandedViewModel.removeReminder()
            Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.reminder_removed_toast), Toast.LENGTH_SHORT).show()
        }

        builder.setNegativeButton(LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title), RemoveReminderCancelListener)
        if (GcmRegisterUtils.checkForLiveActivity(this)) {
            builder.show()
        }
    }

    private fun setupBottomSheet() {
        Logger.logD(TAG + ": Setup bottom sheet")

        if (expandedViewModel.bottomSheetExists()) {
            playerPlaylistButton.visibility = View.VISIBLE
            // bottomSheetBehavior is assigned only on this branch. Playlist and post clicks read
            // it, so they rely on the sheet existing; onPlayerImagePressed checks for it.
            bottomSheetBehavior = BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))

            bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                // slideOffset is 0 when the sheet is collapsed and 1 when it is expanded. The
                // player container is therefore transparent while collapsed and opaque when open;
                // halfway open gives alpha 0.5.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    val playerContainer = findViewById<FrameLayout>(R.id.player_container)
                    playerContainer.alpha = slideOffset
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {}
            })
        } else {
            val bottomSheet = findViewById<CoordinatorLayout>(R.id.list_parent)
            bottomSheet.visibility = View.GONE
            playerPlaylistButton.visibility = View.GONE
        }
    }

    /**
     * The listener is never removed, so it runs on every layout pass of the mini player. For video
     * only, it sizes the list container to the mini player plus the playlist button, for example
     * 600 + 120 = 720 px. The inequality check writes the height only when it differs.
     */
    private fun setupBottomSheetForVideo() {
        Logger.logD(TAG + ": setup Bottom sheet for video")

        val viewTreeObserver = miniPlayerView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (expandedViewModel.isVideoPlayer) {
                    val listContainer = findViewById<CoordinatorLayout>(R.id.list_parent)
                    if (listContainer.layoutParams.height != miniPlayerView.height + playerPlaylistButton.height) {
                        findViewById<CoordinatorLayout>(R.id.list_parent).layoutParams.height = miniPlayerView.height + playerPlaylistButton.height
                    }
                }
            }
        })
    }

    private fun setupButtonsPress() {
        Logger.logD(TAG + " : Setup button click listener")
        likeAction.setOnClickListener(this)
        dislikeAction.setOnClickListener(this)
        moreActions.setOnClickListener(this)
        favoriteStationActions.setOnClickListener(this)
        playlist.setOnClickListener(this)
    }

    /**
     * Runs from onMiniPlayerCreated, after the view model has been given the current players.
     */
    private fun setupExpandedPlayer() {
        Log.d(TAG, "setup expanded player.")
        expandedViewModel.checkFullPlayerHome()
    }

    /**
     * When the view model wants a description, the pager gets two pages, controls and description,
     * and the tab indicator is shown. Otherwise it gets only the controls page and no indicator.
     */
    private fun setupMainComponents() {
        Logger.logD("$TAG : setup main components")
        if (expandedViewModel.shouldAttachDescription()) {
            findViewById<TabLayout>(R.id.playerSwitchIndicator).visibility = View.VISIBLE
            pagerAdapter = ExpandedPlayerAdapter(this, inflatedPlayerView, inflatedPlayerDescriptionView)
        } else {
            findViewById<TabLayout>(R.id.playerSwitchIndicator).visibility = View.GONE
            pagerAdapter = ExpandedPlayerAdapter(this, inflatedPlayerView)
        }

        // The indicator is bound to the pager even when it is hidden.
        findViewById<ViewPager>(R.id.playerControlsPager).adapter = pagerAdapter
        findViewById<TabLayout>(R.id.playerSwitchIndicator).setupWithViewPager(findViewById(R.id.playerControlsPager))
        findViewById<HeroView>(R.id.showDetailsHeroView).hideLikeView()

        actionsDialog = MenuFragmentDialog()
        actionsDialog?.attachListener(this)
    }

    /**
     * Only registers observers. LiveData delivers to them once the activity is started, on the
     * main thread, so they can touch the views found in inflateMiniPlayer. Several observers
     * change the same views, and the latest event wins.
     */
    private fun setupObservers() {
        Logger.logD("$TAG : Setup observers")
        expandedViewModel.showContentLiveData.observe(this, Observer { model ->
            Logger.logD("$TAG : showModel livedata changed. New value is: $model")
            // Show branch: the title is the show name, there is no subtitle, and the date comes
            // from showAddDate. The date row is hidden when that text is empty, and nothing in
            // these observers makes it visible again.
            model?.let {
                findViewById<HeroView>(R.id.showDetailsHeroView).setShow(model, LikeView.LikeViewState.FULL_PLAYER)
                Logger.logD("$TAG: setup player description")

                descriptionTitle.text = model.name
                descriptionSubtitle.text = ""
                descriptionTime.text = expandedViewModel.showAddDate

                if (TextUtils.isEmpty(descriptionTime.text)) {
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                }

                // The description falls back to the summary, then to an empty string, so null
                // never reaches the TextView.
                descriptionText.text = model.description ?: (model.summary ?: "")
            }

        })

        expandedViewModel.songLiveData.observe(this, Observer { model ->
            Logger.logD("$TAG : songModel liedata changed. New value is $model")
            // Song branch: the subtitle is the artist and the date row is always hidden.
            model?.let {
                findViewById<HeroView>(R.id.showDetailsHeroView).setSong(model, LikeView.LikeViewState.FULL_PLAYER)

                descriptionTitle.text = model.title
                descriptionSubtitle.text = model.artist
                descriptionTime.visibility = View.GONE
                descriptionTimeImg.visibility = View.GONE
                descriptionText.text = model.summary ?: ""
            }

        })

        // Renders the same way as the two observers above, chosen by runtime type. A model of any
        // other type is ignored.
        expandedViewModel.pageRefreshLiveData.observe(this, Observer { model ->
            Logger.logD("$TAG : pageRefres livedata changed.")
            model?.let {
                if (model is SongModel) {
                    Logger.logD("$TAG : set SongModel to HeroView")
                    findViewById<HeroView>(R.id.showDetailsHeroView).setSong(model, LikeView.LikeViewState.FULL_PLAYER)

                    descriptionTitle.text = model.title
                    descriptionSubtitle.text = model.artist
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                    descriptionText.text = model.summary ?: ""
                } else if (model is ShowModel) {
                    Logger.logD("$TAG : set ShowModel to HeroView")
                    findViewById<HeroView>(R.id.showDetailsHeroView).setShow(model, LikeView.LikeViewState.FULL_PLAYER)

                    descriptionTitle.text = model.name
                    descriptionSubtitle.text = ""
                    descriptionTime.text = expandedViewModel.showAddDate

                    if (TextUtils.isEmpty(descriptionTime.text)) {
                        descriptionTime.visibility = View.GONE
                        descriptionTimeImg.visibility = View.GONE
                    }

                    descriptionText.text = model.description ?: (model.summary ?: "")
                }
            }
        })

        // On true, the drawer icon and drawer are enabled, GCM is checked and the favorites button
        // visibility is requested from the view model. On false, the favorites button is hidden
        // and the drawer is locked.
        expandedViewModel.homePlayerLiveData.observe(this, Observer { value ->
            isMainScreen = value
            Logger.logD("$TAG : isFullPlayerHome livedata changed. Is full player home: $value")
            if (value) {
                expandedViewModel.checkGCM()
                toolbar.setNavigationIcon(R.drawable.ic_drawer_black)
                expandedViewModel.requestFavoritesButtonVisibility()
                unlockDrawer()
            } else {
                playerFavoritesStation.visibility = View.GONE
                lockDrawer()
            }
        })

        // When the button is to be shown, the view model is first asked whether the station is
        // already a favorite.
        expandedViewModel.favoriteVisibilityLiveData.observe(this, Observer { value ->
            playerFavoritesStation.visibility = if (value) {
                expandedViewModel.checkStationInFavorites()
                View.VISIBLE
            } else {
                View.GONE
            }
        })

        expandedViewModel.favoriteStationLiveData.observe(this, FavoriteStationObserver(this))

        // onResume also reads the current value of the LiveData that checkPlayerType() returns.
        expandedViewModel.checkPlayerType().observe(this, Observer<PlayerType> { playerType ->
            Logger.logD("$TAG : Player type livedata changed.")
            playerType?.let {
                when (it) {
                    // Live streams hide the playlist button. The full-player-home check runs only
                    // when a connection is present; when offline, it is only logged.
                    PlayerType.LIVEPLAYER -> {
                        Logger.logD("$TAG : Current player is LIVEPLAYER")
                        playerPlaylistButton.visibility = View.GONE
                        if (ConnectionListener.getInstance().checkConnection()) {
                            expandedViewModel.checkFullPlayerHome()
                        } else {
                            Logger.logD("$TAG : No Internet connection")
                        }
                    }
                    // Hides the hero view and the rating buttons, shows the YouTube container if
                    // it exists, and places the view model's fragment in it.
                    // commitAllowingStateLoss lets the transaction go through even after the state
                    // was saved. init receives this activity, which implements
                    // OnInitializedListener.
                    PlayerType.VIDEOPLAYER -> {
                        Logger.logD("$TAG : Current player type is VIDEOPLAYER")
                        findViewById<HeroView>(R.id.showDetailsHeroView)?.visibility = View.GONE
                        playerLikeButton.visibility = View.GONE
                        playerDislikeButton.visibility = View.GONE
                        if (findViewById<FrameLayout>(R.id.youtube_container) != null) {
                            findViewById<FrameLayout>(R.id.youtube_container).visibility = View.VISIBLE
                        }

                        expandedViewModel.manageVideoPlayer()

                        Logger.logD("$TAG : create a video player view")
                        val youTubePlayerFragment = expandedViewModel.youtubePlayer
                        supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.youtube_container, youTubePlayerFragment)
                                .commitAllowingStateLoss()
                        youTubePlayerFragment.init(this)
                    }
                    // A post player starts listening for download status changes. The other types
                    // do nothing here.
                    PlayerType.POSTPLAYER -> {
                        Logger.logD("$TAG : Current player type is POSTPLAYER")
                        observeDownloadNotifications()
                    }

                    else -> {
                    }
                }
            }
        })

        expandedViewModel.videoPlayerLiveData.observe(this, Observer { data: Map<Int, Any>? ->
            Logger.logD("$TAG : video player livedata changed. New value is: $data")
            data?.let {
                // Entries are keyed by position. Only an explicit Boolean false at key 0 locks
                // portrait; true, a missing entry or a non-Boolean leaves the orientation as it
                // is.
                val isTablet = data[0]

                if (isTablet is Boolean && !isTablet) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

                // Key 1 must hold a String, because the cast throws otherwise.
                val title = data[1] as String
                setToolbarTitle(title)
            }
        })

        expandedViewModel.downloadLiveData.observe(this, DownloadObserver)

        expandedViewModel.playNowLiveData.observe(this, Observer { pair ->
            Logger.logD("$TAG : Play now livedata changed. New value is $pair")
            // pair.first decides whether to play, and pair.second is passed to playNow.
            if (pair.first) {
                playNow(pair.second)
            }
        })

        expandedViewModel.playShowLiveData.observe(this, Observer {
            Logger.logD("$TAG : Play show livedata changed. ")
            if (it) {
                playShow()
            }
        })

        expandedViewModel.prerollIntentLiveData.observe(this, Observer { data: Map<String, Any>? ->
            Logger.logD("$TAG : preroll livedata changed. ")

            data?.let {
                // A missing image or click entry becomes the text "null" through toString. The
                // "time" entry must parse as an Int, or toInt throws. Each emission replaces
                // preRollIntent with a fresh STATE_CHANGED_ACTION intent.
                val imageUrl = data["image"].toString()
                val clickUrl = data["click"].toString()
                val duration = data["time"].toString().toInt()
                preRollIntent = Intent(PlaybackService.STATE_CHANGED_ACTION)
                preRollIntent.putExtra(PlaybackService.IS_PREROLL_KEY, true)
                preRollIntent.putExtra("PREROLL_IMAGE_URL_KEY", imageUrl)
                preRollIntent.putExtra("PREROLL_CLICK_URL_KEY", clickUrl)
                preRollIntent.putExtra("PREROLL_DURATION_KEY", duration)
            }
        })

        expandedViewModel.prerollDialogLiveData.observe(this, PrerollDialogObserver(this))

        expandedViewModel.soundCloudLiveData.observe(this, Observer { url ->
            Logger.logD("$TAG : SoundCloud live data changed. Open SC link: $url")
            openSCLink(url)
        })

        expandedViewModel.onPlayLiveData.observe(this, Observer { data ->
            Logger.logD("$TAG : on Play livedata changed")
            data?.let {
                // show and preroll may be null, but isDeepLink must be present because of the !!
                // before play.
                val show: ShowModel? = data["show"] as ShowModel?
                val isDeepLink: Boolean? = data["isDeepLink"] as Boolean?
                val preroll: PrerollModel? = data["preroll"] as PrerollModel?

                play(show, isDeepLink!!, preroll)
            }
        })

        expandedViewModel.startLiveData.observe(this, Observer {
            Logger.logD("$TAG : Start livedata changed. ")
            if (it) {
                // A vertical layout manager is set before setupPlaylist, so the list has one when
                // an adapter is attached through genericLiveData.
                val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                findViewById<RecyclerView>(R.id.player_items_list).layoutManager = layoutManager

                expandedViewModel.setupPlaylist()
            }
        })

        expandedViewModel.checkIsPlayable().observe(this, Observer { isPlayable ->
            Logger.logD("$TAG : isPlayable livedata changed. isPlayable: $isPlayable")
            // Only hides the button. A later adapter from genericLiveData shows it again.
            if (!isPlayable) {
                playerPlaylistButton.visibility = View.GONE
            }
        })

        expandedViewModel.genericLiveData.observe(this, Observer { adapter ->
            Logger.logD("$TAG : GenericListAdapter livedata changed.")
            adapter?.let {
                // The button becomes visible whenever an adapter arrives, even if the LIVEPLAYER
                // or not-playable branch hid it earlier.
                playerPlaylistButton.visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.player_items_list).adapter = adapter
            }
        })

        expandedViewModel.shouldFinishLiveData().observe(this, Observer { forceClose ->
            if (forceClose) {
                Log.e(TAG, "onCreate. Show is null or force close. Closing activity.")
                forceClosed = true
                finish()
            }
        })

        expandedViewModel.downloadStateLiveData.observe(this, Observer<Int> { state ->
            Logger.logD("$TAG : Download state livedata changed. ")
            // Downloading and downloaded need no UI change here. Only a failure shows the view
            // model's error message, and only if one is set.
            when (state) {
                ShowsDownloadManager.STATUS_DOWNLOADING -> {
                }
                ShowsDownloadManager.STATUS_DOWNLOADED -> {
                }
                ShowsDownloadManager.STATUS_FAILED -> {
                    if (expandedViewModel.downloadErrorMessage != null) {
                        Toast.makeText(this, expandedViewModel.downloadErrorMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })

        expandedViewModel.postClickLiveData().observe(this, Observer { data ->
            Logger.logD("$TAG : on Post from bottom sheet pressed. Is subscribed ti listen it: ${data.second}")
            // data.first goes to playNextShow when data.second is true. Otherwise a subscription
            // notice with a single button is shown. In video mode nothing is played.
            if (!expandedViewModel.isVideoPlayer) {
                if (data.second) {
                    playNextShow(data.first, true)
                } else {
                    Logger.logD("$TAG : User not subscribed. Show warning dialog")
                    val subscribeDialog = AlertDialog.Builder(this)
                            .setTitle(LocaleUtils.getInstance().getString(R.string.subscription_dialog_title))
                            .setMessage(LocaleUtils.getInstance().getString(R.string.subscription_dialog_message))
                            .setPositiveButton(LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button),
                                    SubscribeCancelListener)
                    subscribeDialog.show()
                }
            }

            Logger.logD("$TAG : hide bottom sheet after selecting an item")
            // The sheet is collapsed after every post click, whether or not anything played.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        })


        expandedViewModel.podcastResultLiveData().observe(this, Observer {
            Logger.logD("$TAG : podcast result livedata changed")
            // The emitted value becomes the "title" extra of a new PodcastsResultActivity.
            val podcastsIntent = Intent(this, PodcastsResultActivity::class.java)
            podcastsIntent.putExtra("title", it)
            startActivity(podcastsIntent)
        })

        expandedViewModel.toastLiveData().observe(this, Observer { message ->
            Logger.logD("$TAG : Toast livedata changed. Display new Toast with message: $message")
            // The message is shown; R.string.voice_command_bad_request only stands in for a missing one.
            Toast.makeText(this, message ?: LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show()
        })

        expandedViewModel.likeStateLiveData().observe(this, Observer { data ->
            data?.let {
                // Neutral ratings (IDLE, UNLIKE, UNDISLIKE) clear both icons, and LIKE or DISLIKE
                // select exactly one. data.second is a string resource id; 0 or less means no
                // toast.
                if (data.first == Rating.IDLE || data.first == Rating.UNLIKE || data.first == Rating.UNDISLIKE) {
                    likeAction.isSelected = false
                    dislikeAction.isSelected = false
                } else if (data.first == Rating.LIKE) {
                    likeAction.isSelected = true
                    dislikeAction.isSelected = false
                } else if (data.first == Rating.DISLIKE) {
                    likeAction.isSelected = false
                    dislikeAction.isSelected = true
                }

                if (data.second > 0) {
                    Toast.makeText(this, LocaleUtils.getInstance().getString(data.second), Toast.LENGTH_SHORT).show()
                }
            }
        })

        expandedViewModel.menuLiveData().observe(this, Observer { menu ->
            actionsDialog?.attachMenu(menu)
            actionsDialog?.show(supportFragmentManager, "actions_dialog")
        })

        expandedViewModel.reminderLiveData.observe(this, ReminderObserver(this))
    }

    private fun setupPlayerButtons() {
        // One drawable instance is shared as the background of all five containers.
        val compatDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_player_background, theme)

        playerLikeButton.background = compatDrawable
        playerDislikeButton.background = compatDrawable
        playerPlaylistButton.background = compatDrawable
        playerMoreButton.background = compatDrawable
        playerFavoritesStation.background = compatDrawable
    }

    private fun setupPlayerViewModel(savedInstance: Bundle?) {
        Logger.logD("$TAG : Setup Expanded ViewModel")

        // The repository gets this activity and the client features from SollavoDataStore. The
        // rest of the setup lives in setupRepository so that onNewIntent can reuse it.
        val repository = ExpandedPlayerRepository(this, SollavoDataStore.getInstance().clientFeatures)
        expandedViewModel = ExpandedPlayerViewModel(repository)

        setupRepository(intent, savedInstance)
    }

    private fun setupRepository(intent: Intent, savedInstance: Bundle?) {
        Logger.logD("$TAG: Setup player repository")

        // Runs on create and for every new intent that does not close the activity. On-demand-only
        // mode also passes in the last played show.
        expandedViewModel.setIsOndemandOnly(isOnDemandOnly)

        if (isOnDemandOnly) {
            expandedViewModel.setLastPlayedShow(getLatestPlayedShow())
        }

        // Downloads count as disabled when clientFeatures is null.
        val showsDownloadManager = ShowsDownloadManager.getInstance(this,
                SollavoDataStore.getInstance().clientFeatures?.isDownloadsEnabled(false) ?: false)
        expandedViewModel.attachDownloadManager(showsDownloadManager)

        expandedViewModel.setPageSourceValue(getPageSourceValue())
        // Set up last: the setup reads the on-demand values given above.
        expandedViewModel.setup(intent, savedInstance)
    }

    private fun stopObservingDownloadNotifications() {
        Logger.logD("$TAG : Stop observing download notifications")
        // Does nothing when no receiver is held, so calling it twice does no harm.
        if (_downloadManagerBroadcastReceiver != null) {
            unregisterReceiver(_downloadManagerBroadcastReceiver)
            _downloadManagerBroadcastReceiver = null
        }
    }

    /**
     * Handles the items of the actions dialog. Download needs storage permission; without it,
     * permission is requested on Android M and later, and below M nothing happens. Remove-download
     * uses the same view model call with true.
     */
    override fun BottomOptionItemSelected(item: MenuItem) {
        Logger.logD("$TAG: On bottom action click")
        when (item.itemId) {
            R.id.speech_recognition -> onVoiceButtonPressed()
            R.id.actionDownload -> {
                if (checkForStoragePermission()) {
                    expandedViewModel.onDownloadActionClick()
                    AnalyticsHelper.fullPlayerActionClick("download")
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestStoragePermission()
                    }
                }
            }
            R.id.actionReminder -> expandedViewModel.onReminderActionClick()
            R.id.actionContactUs -> {
                expandedViewModel.onContactUsActionClick()
                AnalyticsHelper.fullPlayerActionClick("contact_us")
            }
            R.id.actionShare -> {
                expandedViewModel.onShareActionClick()
                AnalyticsHelper.fullPlayerActionClick("share")
            }
            R.id.actionRemoveDownload -> expandedViewModel.onDownloadActionClick(true)
            // The speed dialog lists R.array.speed_list with entry 3 replaced by the localized
            // normal label, so the array needs at least four entries. The stored position is shown
            // as selected.
            R.id.actionPlayerSpeed -> {
                AnalyticsHelper.fullPlayerActionClick("speed_change")

                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val inflatedView = inflater.inflate(R.layout.speed_layout, null, false)

                val dialog = AlertDialog.Builder(this)
                        .setView(inflatedView)
                        .show()
                val list = inflatedView.findViewById<ListView>(R.id.speed_list)
                val dataSource = resources.getStringArray(R.array.speed_list)
                dataSource[3] = LocaleUtils.getInstance().getString(R.string.speed_normal)

                val adapter = SpeedListAdapter(this, R.layout.speed_list_item, dataSource)
                adapter.setSelectedPosition(PreferenceSettings.getInstance().getSpeedPosition())

                list.adapter = adapter
                list.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        // The list position is saved, not the text. A value with a dot is parsed
                        // as it is, so "1.5" gives 1.5f. A value with no dot and more than one
                        // character, such as a word label, becomes "1". A single character like
                        // "2" is kept.
                        var value = parent.getItemAtPosition(position) as String
                        PreferenceSettings.getInstance().setSpeedPosition(position)

                        if (!value.toLowerCase().contains(".") && value.length > 1) {
                            value = "1"
                        }

                        AnalyticsHelper.fullPlayerSpeedChanged(value)
                        // Pitch stays at 1.0 at every speed.
                        fastForwarding(value.toFloat(), 1.0f)

                        dialog.dismiss()
                    }

                }
            }
            else -> {
            }
        }

        // Runs after every branch, including unknown items, so the actions menu closes. The speed
        // dialog is a separate dialog and stays open.
        actionsDialog?.dismiss()
    }

    /**
     * Runs the plain download action without checking permission again here.
     */
    override fun allowReadWriteOperation() {
        expandedViewModel.onDownloadActionClick()
    }

    override fun canHandleBarPress(): Boolean {
        // Bar presses are refused whenever the view model reports a video player.
        return super.canHandleBarPress() && !expandedViewModel.isVideoPlayer
    }

    override fun closeExpandedPlayer() {
        Logger.logD("$TAG : closeExpandedPlayer()")
        // While a show is downloading, a warning comes first. Both buttons share downloadListener;
        // only the positive one calls the base close, which skips this override's download check.
        if (expandedViewModel.isShowDownloading) {
            Logger.logD("$TAG : currently downloading. Show warning dialog")
            val builder = AlertDialog.Builder(this)

            val downloadListener = object : DialogInterface.OnClickListener {

                override fun onClick(di: DialogInterface, value: Int) {
                    if (value == DialogInterface.BUTTON_POSITIVE) {
                        super@ExpandedPlayerActivity.closeExpandedPlayer()
                    }

                    di.dismiss()
                }

            }

            builder.setTitle(expandedViewModel.downloadDialogTitle)
            builder.setMessage(expandedViewModel.downloadDialogMessage)
            builder.setPositiveButton(expandedViewModel.downloadDialogPositive, downloadListener)
            builder.setNegativeButton(expandedViewModel.downloadDialogNegative, downloadListener)

            if (GcmRegisterUtils.checkForLiveActivity(this)) {
                builder.show()
            }

        } else {
            super.closeExpandedPlayer()
        }

        // This only runs if super.closeExpandedPlayer() already started finishing, and marks the
        // exit as handled so onStop does not run it again. When the download warning is shown
        // instead, isFinishing is still false here. The positive button closes the player later,
        // and the exit handling is then left to onStop.
        if (isFinishing) {
            expandedViewModel.handleShowOnExit()
            forceClosed = true
        }
    }

    override fun closePage() {
        Logger.logD("$TAG: Close Expanded player")
        closeExpandedPlayer()
    }

    override fun fastForwarding(speed: Float, pitch: Float) {
        Logger.logD("$TAG : fast forwarding")
        // Does nothing when PlaybackService has no instance.
        PlaybackService.getInstance()?.setPlayerSpeed(speed, pitch)
    }

    override fun getDrawerItemType(): PageModel.Type {
        return PageModel.Type.FULLPLAYERHOME
    }

    override fun getNavigationResId(): Int {
        // RTL locales get the forward arrow so the back icon follows the mirrored direction.
        return if (LocaleUtils.getInstance().isRtlLocale)
            R.drawable.ic_player_arrow_forward
        else
            R.drawable.ic_player_arrow_black
    }

    override fun getPageSourceValue(): String {
        // Returns the literal text "null" when the intent has no "source" extra, never a null
        // reference.
        val source = intent.getStringExtra("source")
        return source ?: "null"
    }

    override fun getTip(): String {
        return expandedViewModel.tip
    }

    override fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        return expandedViewModel.isCommandAvailable(command)
    }

    override fun isMainScreen(): Boolean {
        Logger.logD("$TAG : Is main screen: $isMainScreen")
        return isMainScreen
    }

    override fun isPlaying(): Boolean {
        return expandedViewModel.playingVideo()
    }

    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("$TAG : notifyModelFetchedFailed()")
    }

    override fun notifiedModelFetched(notificationName: String?, model: Any?) {
        Logger.logD("$TAG : new model fetched with notification name: $notificationName")
        // The base handler runs first, then the view model receives the same name and model.
        super.notifiedModelFetched(notificationName, model)
        expandedViewModel.onModelFetched(notificationName, model)
    }

    override fun onAdStarted() {
        Logger.logD("$TAG : YouTube player. on ad started")
    }

    override fun onBackPressed() {
        Logger.logD("$TAG : On back pressed. Close player")
        // Back goes through closeExpandedPlayer, so the download warning and exit handling apply.
        closeExpandedPlayer()
    }

    override fun onBackwardTapped() {
        Log.d(TAG, "On Backward button tapped")
        // Audio players use the inherited handling, while video players send the command to the
        // view model. The forward, pause, play and stop handlers below follow the same split.
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped()
        } else {
            expandedViewModel.onBackwardTapped()
        }
    }

    override fun onBackwardTapped30() {
        Log.d(TAG, "On Backward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped30()
        } else {
            expandedViewModel.onBackwardTapped30()
        }
    }

    override fun onBuffering(buffer: Boolean) {
        Logger.logD("$TAG: YouTube player buffering")
        // The buffer flag is ignored: every buffering report sets LOADING, even when buffering
        // ends.
        expandedViewModel.setPlayerState(PlaybackService.PlaybackState.LOADING)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.likeAction -> {
                Logger.logD("$TAG : On LIKE button pressed")
                expandedViewModel.onLikeActionClick()
            }
            R.id.dislikeAction -> {
                Logger.logD("$TAG : on DISLIKE button pressed")
                expandedViewModel.onDislikeActionClick()
            }
            R.id.playlist -> {
                Logger.logD("$TAG : on PLAYLIST button pressed")
                AnalyticsHelper.fullPlayerBottomSheetOpened()

                // Toggles the sheet: collapsed opens to expanded, and any other state, including
                // dragging or settling, collapses it.
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    Logger.logD("$TAG: on bottom sheet pressed. Open it")
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    Logger.logD("$TAG: on bottom sheet pressed. Close it")
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            R.id.moreActions -> {
                Logger.logD("$TAG : On MORE OPTIONS button pressed")
                expandedViewModel.onMoreActionClick()
            }
            R.id.favoriteStationActions -> {
                Logger.logD("$TAG : On FAVORITES STATION button pressed")
                expandedViewModel.onFavoritesActionClick()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Logger.logD("$TAG : On create options menu.")

        // With Chromecast enabled, the cast menu replaces the base menu and true is returned
        // without calling super. A failure setting up the route button is printed, and the menu
        // still shows.
        if (SollavoDataStore.getInstance().isChromecastEnabled) {
            menuInflater.inflate(R.menu.settings_cast_menu, menu)
            try {
                CastButtonFactory.setUpMediaRouteButton(this, menu!!, R.id.media_route_menu_item)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDescriptionCreated() {
        Logger.logD("$TAG: on description created")
    }

    override fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        Logger.logD("$TAG : YouTube player. On Error loading content. Try to open in WebView")

        // The view model records the error first. The activity then finishes and opens the video
        // URL in WebActivity; both elements of videoUrl must be Strings for the casts.
        expandedViewModel.onError(errorReason)

        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.redirect_to_webview), Toast.LENGTH_SHORT).show()
        val intent = WebActivity.getWebActivityIntent(this, expandedViewModel.videoUrl.first as String, expandedViewModel.videoUrl.second as String, false, false, false)
        finish()
        startActivity(intent, null, true, false, false)
    }

    override fun onForwardTapped() {
        Log.d(TAG, "On Forward button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped()
        } else {
            expandedViewModel.onForwardTapped()
        }
    }

    override fun onForwardTapped30() {
        Log.d(TAG, "On Forward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped30()
        } else {
            expandedViewModel.onForwardTapped30()
        }
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
        // Same web fallback as onError, except that finish comes first and the toast text comes
        // from the view model.
        finish()
        Log.d(TAG, "Failed to initialize the YoutubePlayer. Try to open the video in Web")
        Toast.makeText(this, expandedViewModel.webViewRedirectString, Toast.LENGTH_SHORT).show()
        val intent = WebActivity.getWebActivityIntent(this, expandedViewModel.videoUrl.first as String, expandedViewModel.videoUrl.second as String, false, false, false)
        startActivity(intent, null, true, false, false)
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
        try {
            // Any exception while attaching the player or joining it to the player container
            // finishes the activity.
            expandedViewModel.attachYouTubePlayer(player, wasRestored)
            Logger.logD("$TAG: Is youtube player successfully initialised - ${player != null}")
            findViewById<MiniPlayerView>(R.id.player_container).joinToYouTube(player)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onLoaded(id: String?) {
        Logger.logD("$TAG : YouTube player. On loaded")
    }

    override fun onLoading() {
        Logger.logD("$TAG : YouTube player. on loading")
    }

    override fun onMiniPlayerCreated() {
        Logger.logD("$TAG: on player created. Setup expanded player ")
        val miniPlayer = miniPlayerView
        val playerContainer = findViewById<MiniPlayerView>(R.id.player_container)
        val playbackState = PlaybackServiceHelper.getPlaybackState()
        // Hands the mini player, the player container and the current playback state from
        // PlaybackServiceHelper to the view model before the home check.
        expandedViewModel.setCurrentPlayer(miniPlayer, playerContainer, playbackState)
        setupExpandedPlayer()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.logD("$TAG : On new Intent triggered")
        // A CLOSE_OPENED_KEY extra finishes this instance with forceClosed set, so no exit
        // handling runs. Otherwise the new intent reconfigures the existing view model with no
        // saved state, or builds one if none is initialized yet.
        if (intent.getBooleanExtra(CLOSE_OPENED_KEY, false)) {
            forceClosed = true
            finish()
        } else {
            if (this::expandedViewModel.isInitialized) {
                setupRepository(intent, null)
            } else {
                setupPlayerViewModel(null)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            Logger.logD(TAG + " : home button pressed:")
            // The full-player home opens the drawer; any other player closes. The event is
            // consumed either way.
            if (expandedViewModel.isFullPlayerHome()) {
                openDrawer()
                Logger.logD("$TAG : It's a full player. Open Drawer")
            } else {
                closeExpandedPlayer()
                Logger.logD("$TAG : It's a simple player. close it.")
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onPause called")
        // The download receiver is registered again in onResume for the post player.
        stopObservingDownloadNotifications()
        expandedViewModel.onPause()
    }

    override fun onPauseTapped() {
        Log.d(TAG, "On Pause button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onPauseTapped()
        } else {
            expandedViewModel.pauseVideo()
        }
    }

    override fun onPaused() {
        Logger.logD("$TAG: YouTube video paused")
        expandedViewModel.setPlayerState(PlaybackService.PlaybackState.PAUSED)
    }

    override fun onPlayTapped() {
        Log.d(TAG, "On Play button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onPlayTapped()
        } else {
            expandedViewModel.playVideo()
        }
    }

    override fun onPlaybackStateChanged(playbackState: PlaybackService.PlaybackState?) {
        Logger.logD("$TAG : onPlaybackStateDidChanged()")
    }

    override fun onPlayerImagePressed() {
        Logger.logD("$TAG : On player Image pressed. Close bottom sheet")
        if (this::bottomSheetBehavior.isInitialized) bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun onPlaying() {
        Logger.logD("$TAG: YouTube player playing")
        expandedViewModel.setPlayerState(PlaybackService.PlaybackState.PLAYING)
    }

    override fun onResume() {
        super.onResume()
        val isHeroViewValid = findViewById<HeroView>(R.id.showDetailsHeroView).visibility == View.VISIBLE
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onResume called. Heroview success found $isHeroViewValid")
        expandedViewModel.onResume()
        // The download receiver is registered again for post players only when none is held.
        if (_downloadManagerBroadcastReceiver == null && expandedViewModel.checkPlayerType().value == PlayerType.POSTPLAYER) observeDownloadNotifications()

        val miniPlayer = miniPlayerView
        // Both player views get the current station name. The mini player shows the station logo
        // URL, while the container shows the local dropdown icon and reuses the mini player's
        // callback, so both dispatch to the same one.
        miniPlayer.setPlayerStationName(SollavoDataStore.getInstance().currentStationName)

        val playerContainer = findViewById<MiniPlayerView>(R.id.player_container)
        playerContainer.setPlayerStationName(SollavoDataStore.getInstance().currentStationName)
        miniPlayer.setPlayerStationLogo(AppConfigDataStore.getInstance().stationLogoUrl)
        playerContainer.setPlayerStationLogo(ImageUtils.generateLocalPath(R.drawable.ic_dropdown_black))
        playerContainer.setPlayerCallback(miniPlayer.getPlayerCallback())

        // Ad requests on the hero view are allowed again on every resume.
        findViewById<HeroView>(R.id.showDetailsHeroView).setAllowAdRequest(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.logD("$TAG : onSaveInstanceState")
        // The view model's state is added to outState before super saves it.
        outState.putAll(expandedViewModel.saveInstance())
        super.onSaveInstanceState(outState)
    }

    override fun onSeekTo(timeInMillis: Int) {
        Logger.logD("$TAG: Youtube player. OnSeekTo")
    }

    override fun onStart() {
        super.onStart()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStart called")
        expandedViewModel.onStart()
    }

    override fun onStop() {
        super.onStop()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStop called: " + this)
        expandedViewModel.onStop()
        // The hero view's switch timer is cleared on every stop, whether or not the activity is
        // finishing.
        findViewById<HeroView>(R.id.showDetailsHeroView).clearSwitchTimer()

        // handleShowOnExit is skipped when the activity was closed through CLOSE_OPENED_KEY, the
        // should-finish LiveData or closeExpandedPlayer, because each sets forceClosed. A close
        // after the download warning still runs it here.
        if (isFinishing && !forceClosed) {
            expandedViewModel.handleShowOnExit()
        } else {
            Logger.logD("$TAG: Cannot handle show on exit, because isFinishing = $isFinishing and isForceClose = $forceClosed")
        }
    }

    override fun onStopTapped() {
        Log.d(TAG, "On Stop button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onStopTapped()
        } else {
            expandedViewModel.stopVideo()
        }
    }

    override fun onStopped() {
        Logger.logD("$TAG: YouTube player stopped")
        // A stopped video maps to INITIAL, not PAUSED.
        expandedViewModel.setPlayerState(PlaybackService.PlaybackState.INITIAL)
    }

    override fun onVideoEnded() {
        Logger.logD("$TAG : YouTube player. On video ended")
        // The end of a video counts as a forward tap, which for video players goes to the view
        // model's onForwardTapped.
        onForwardTapped()
    }

    override fun onVideoStarted() {
        Logger.logD("$TAG : YouTube player. on video started")
    }

    override fun pauseCommand() {
        Logger.logD("$TAG: on Pause pressed")
        // Voice commands reuse the tap handlers, so the audio/video split applies to them too.
        onPauseTapped()
    }

    override fun playNext() {
        Logger.logD("$TAG: on Next button pressed")
        onForwardTapped()
    }

    override fun playPrevious() {
        Logger.logD("$TAG: on Previous button pressed")
        onBackwardTapped()
    }

    override fun refreshPage(showModel: ShowModel?, songModel: SongModel?, isLive: Boolean) {
        Logger.logD("$TAG : refreshPage()")
        // The inherited data update runs before the view model refresh.
        updateAudioMonsterData(showModel, songModel, isLive)
        expandedViewModel.refreshPage(showModel, songModel, isLive)
    }

    override fun resumePlaying() {
        Logger.logD("$TAG: on Play button pressed - resume playing")
        onPlayTapped()
    }

    override fun retryMainModelRequest() {
    }

    override fun rewinds(speed: Float) {
        Logger.logD("$TAG : rewinds player with speed: $speed")
        PlaybackService.getInstance().rewindsPlayback(speed)
    }

    override fun setToolbarTitle(title: String?) {
        Logger.logD("$TAG : set toolbar Title")

        // Forces a white toolbar and a black tint on the dropdown icon and station name, then lets
        // the base set the title.
        findViewById<FrameLayout>(R.id.toolbar_container).background = ContextCompat.getDrawable(this, R.color.white)
        val navigationColor = ContextCompat.getColor(this, R.color.black)

        findViewById<ImageView>(R.id.dropdownImage).setColorFilter(navigationColor, PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.popupStationName).setTextColor(navigationColor)

        super.setToolbarTitle(title)
    }

    override fun shouldInflateMenu(): Boolean {
        return false
    }

    override fun showShadow(): Boolean {
        return false
    }

    override fun updateMiniPlayerUI(playbackState: PlaybackService.PlaybackState) {
        Logger.logD(TAG + ": Update player UI")
        super.updateMiniPlayerUI(playbackState)

        // The state goes to the view model with false as the second argument after the base
        // update.
        expandedViewModel.setPlayerState(playbackState, false)

        // The duration text and its icon share visibility: both are hidden when the duration is
        // null or empty, and shown with the text otherwise.
        descriptionDuration.visibility = if (TextUtils.isEmpty(expandedViewModel.duration)) View.GONE
        else {
            descriptionDuration.text = expandedViewModel.duration
            View.VISIBLE
        }

        descriptionDurationImg.visibility = descriptionDuration.visibility
    }

    companion object {
        val TAG = "ExpandedPlayerActivity"

        /**
         * String keys. In this class only CLOSE_OPENED_KEY is read, in onNewIntent.
         */
        const val SHAREDNAME_KEY = "com.sollavo.activities.expanded.SHAREDNAME"
        const val ISPLAYABLE = "com.sollavo.activities.expanded.ISPLAYABLE"
        const val CLOSE_OPENED_KEY = "com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY"
        const val ADD_DATE_KEY = "com.sollavo.activities.expanded.ADD DATE"
        const val AUTOPLAY = "com.sollavo.activities.expanded.AUTOPLAY"
        const val ENDLESS_KEY = "com.sollavo.activities.expanded.ENDLESS"
        const val USER_SUBSCRIBED_KEY = "com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY"
        const val USER_LOGGEDIN_KEY = "com.sollavo.activities.expanded.USER_LOGGEDIN_KEY"
        const val PLAYED_POST_SHOW = "com.sollavo.activities.expanded.PLAYED_POST_SHOW"
        const val AS_HOME_KEY = "com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME"
        const val SHOW_MODEL_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY"
        const val FROM_DEEP_LINK = "com.sollavo.activities.expanded.FROMDEEPLINK"
        const val AUTOOPENPLAYER = "com.sollavo.activities.expanded.AUTOOPENPLAYER"


        @JvmStatic
        fun getVideoIntent(context: Activity, url: String, title: String?, summary: String?, allowsLandscape: Boolean, showMenuButton: Boolean, enableBanners: Boolean): Intent {
            return ExpandedPlayerViewModel.getVideoIntent(context, url, title, summary, allowsLandscape, showMenuButton, enableBanners)
        }
    }
}
