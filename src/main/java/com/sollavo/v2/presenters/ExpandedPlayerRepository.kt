/*
 * Holds the state and playback decisions behind the expanded player screen: it reads the launch
 * Intent, picks the show to display, decides whether to auto-play (possibly through a preroll ad
 * request), drives a YouTube player for video posts and prepares the actions menu. Results reach
 * the screen through LiveData fields and through ExpandedRepositoryListener callbacks. The screen
 * must call setup before setMiniPlayer and onStart before onMoreActionClick, because lateinit
 * fields such as actionBarListener, likeDislikeManager, intent, player, topPlayer and actionsMenu
 * are filled in those calls, and downloadManager must be assigned from outside before onStart.
 * onStart and onStop register and release the data store, reminder and download manager listeners
 * as a pair.
 */
package com.sollavo.v2.presenters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.LikeDislikeManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RemindersManager
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PlayingSongsModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.OnPlayRequest
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.DateHelper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.activities.WebActivity
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.ActionBarListener
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.PlayerYouTubeFrag
import com.sollavo.v2.utils.FullPlayerUtils
import com.sollavo.v2.utils.LinkChecker
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.KissActionBar
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R

import java.util.EnumSet

import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements four listener interfaces so the data stores, the reminders manager, the playlist
 * adapter and the like/dislike manager can call back into it. Its LiveData fields are written with
 * .value, which LiveData accepts only on the main thread, so the public methods and callbacks that
 * write them are expected to run there.
 */
class ExpandedPlayerRepository(private val _context: Context, private val clientFeatureModel: ClientFeaturesModel?) :
    DataStore.ModelsListener,
    RemindersManager.Listener,
    GenericListAdapter.GenericListListener,
    LikeDislikeManager.LikeDislikeManagerListener {

    /**
     * Each constant maps to one flag in isActionAvailable; SHARE and FAVORITES_STATIONS are always
     * available.
     */
    enum class PlayerActions {
        SHARE, CONTACT_US, VOICE, DOWNLOAD, REMINDER, SPEED, FAVORITES_STATIONS
    }

    /**
     * Receives playback and preroll decisions; every call site uses a safe call or a null check,
     * so with no listener those decisions are dropped silently.
     */
    var listener: ExpandedRepositoryListener? = null
    /**
     * The show the screen displays; set from the Intent, then possibly replaced by the
     * getValidShow fallbacks and by onModelFetched notifications. Most flags and menu decisions
     * read it.
     */
    private val _mShow = MutableLiveData<ShowModel?>()
    val mShow: LiveData<ShowModel?> get() = _mShow

    /**
     * Becomes true when the Intent carries CLOSE_OPENED_KEY or when onResume finds nothing to
     * show; onResume never turns it back to false once it is true.
     */
    private val _shouldFinish = MutableLiveData<Boolean>()
    val shouldFinish: LiveData<Boolean> get() = _shouldFinish

    /**
     * Created in setup and needed by getValidShow, so setup must run before handleIntent.
     */
    private lateinit var actionBarListener: ActionBarListener

    /**
     * Assigned from outside; onStart registers it and onStop releases it, and most download
     * methods call it without a check.
     */
    lateinit var downloadManager: ShowsDownloadManager

    /**
     * Read from AS_HOME_KEY, default true; getVideoIntent puts false, and false both clears
     * isFullPlayerAsHome in handleIntent and lets handleShowOnExit stop non-live playback.
     */
    private var reallyUseFull = true

    private val  _menuLiveData = MutableLiveData<Menu?>()
    val menu : LiveData<Menu?> get() = _menuLiveData

    /**
     * Filled by prepareMenu in onStart; onMoreActionClick only toggles items on it and then
     * publishes it through menu.
     */
    lateinit var actionsMenu: Menu

    private val _playerTypeLiveData = MutableLiveData<MiniPlayerView.PlayerType>()
    val playerType: LiveData<MiniPlayerView.PlayerType> get() = _playerTypeLiveData

    /**
     * The first part is the rating, the second the message string resource id, or -1 when no
     * message is to be shown.
     */
    private val _likeStatusLiveData = MutableLiveData<Pair<Rating, Int>>()
    val likeStatus: LiveData<Pair<Rating, Int>> get() = _likeStatusLiveData

    private val _podcastResultLiveData = MutableLiveData<String?>()
    val podcastResult: LiveData<String?> get() = _podcastResultLiveData

    private val _postClickLiveData = MutableLiveData<Pair<ShowModel, Boolean>>()
    val postClick: LiveData<Pair<ShowModel, Boolean>> get() = _postClickLiveData

    /**
     * Last status passed to setDownloadState, using the ShowsDownloadManager status constants.
     */
    private val _previousDownloadState = MutableLiveData<Int>()
    val previousDownloadState: LiveData<Int> get() = _previousDownloadState

    private val _reminderExistsLiveData = MutableLiveData<Boolean>()
    val reminderExists: LiveData<Boolean> get() = _reminderExistsLiveData

    private val _toastLiveData = MutableLiveData<String?>()
    val toast: LiveData<String?> get() = _toastLiveData

    /**
     * Defaults to true from ISPLAYABLE; several methods read it with !!, so handleIntent must have
     * run before them.
     */
    private val _isPlayable = MutableLiveData<Boolean>()

    /**
     * The flags below come from the Intent in handleIntent, except contactUsExists,
     * downloadUrlExists and isVoiceDisabled, which getValidShow sets, and remindersExists and
     * speedExists, which setPlayerType sets; isActionAvailable reads those last five.
     */
    private var isContinuous = false
    private var isVideoPlayer = false
    private var isSubscribedIn = false
    private var isAutoPlay = false
    private var isLoggedIn = false
    private var isEndless = false
    private var isVoiceDisabled = false
    private var shouldStartPlay = false
    private var contactUsExists = false
    private var remindersExists = false
    private var downloadUrlExists = false
    private var speedExists = false

    private var isFromDeepLink = false
    /**
     * Set from outside. When true, getValidShow falls back to lastPlayedShow, getStoredPosition
     * reads the saved last show, and handleShowOnExit stops playback with false.
     */
    var isOnDemandOnly = false

    /**
     * Non-empty only for video posts; isVideoPlayer is derived from it, and the video navigation
     * methods overwrite it with the clickURL of the post they load.
     */
    private var videoUrl: String? = ""
    /**
     * Cached by storeLastPlayerState and pushed to both mini players in setMiniPlayer.
     */
    private var playbackState: PlaybackService.PlaybackState = PlaybackService.PlaybackState.INITIAL
    private var sharedName: String? = ""
    /**
     * Display time of the post; read from ADD_DATE_KEY, then recomputed by searchForData when the
     * played show changes.
     */
    var postTime: String? = null
    private lateinit var intent: Intent
    private var isReminderAdded: Boolean = false

    /**
     * player and topPlayer are assigned together in setMiniPlayer; setPlayerState checks only
     * player before touching both.
     */
    lateinit var player: MiniPlayerView
    private lateinit var topPlayer: MiniPlayerView

    /**
     * Set from outside when the YouTube player is ready and set back to null on release in onError
     * and onStop, so every use is null-checked.
     */
    var mYouTubePlayer: YouTubePlayer? = null
    /**
     * Download progress in whole percent, updated only for STATUS_DOWNLOADING.
     */
    var percentProgress = 0
    var isFullPlayerAsHome = false
    /**
     * Needed by getValidShow when isOnDemandOnly is set and no show is found elsewhere; it is
     * dereferenced with !! there.
     */
    var lastPlayedShow: ShowModel? = null

    /**
     * Created in setup with this class as its listener, so onManagedLikeState receives its
     * results.
     */
    private lateinit var likeDislikeManager: LikeDislikeManager
    /**
     * Message from the last setDownloadState call; null when that call carried none.
     */
    var downloadErrorMessage: String? = null
    private var downloadedShowBmp: Bitmap? = null
    /**
     * Copied from previousPrerollTime before each comparison in invokePlay, so the stored
     * preference, not this field, carries the time between screens.
     */
    private var mLastPrerollRequestTime: Long = 0

    /**
     * The getter builds a new handler on each read. It turns a preroll response into one listener
     * call: with an audio URL the ad plays first and an image/click overlay is requested when both
     * URLs exist; with only an iframe URL a dialog is shown for the ad's duration; otherwise the
     * show plays directly.
     */
    private val onPlayHandler: ModelRequest.ResponseHandler
        get() = object : ModelRequest.ResponseHandler {
            override fun onSuccess(request: ModelRequest, model: Model) {
                val preroll = model as PrerollModel

                val preAudioUrl = preroll.audioUrl
                val preIUrl = preroll.getiFrameUrl()
                if (!TextUtils.isEmpty(preAudioUrl)) {
                    listener?.onPlayNow(preroll)

                    val time = preroll.duration
                    Log.d("Preroll", "Preroll success response. Duration is $time seconds")

                    val imageUrl = preroll.imageUrl
                    val clickUrl = preroll.clickUrl

                    if (imageUrl != null && clickUrl != null) {
                        listener?.onCreatePrerollIntent(imageUrl, clickUrl, time)
                    }
                } else if (!TextUtils.isEmpty(preIUrl)) {
                    // A duration of zero or less skips the dialog and calls onPlayNow with no
                    // preroll; any exception while reading the duration or calling the listener
                    // falls back to plain onPlayShow.
                    try {
                        val time = preroll.duration
                        if (time > 0) {
                            listener?.onCreatePrerollDialog(time, preIUrl)
                        } else {
                            listener?.onPlayNow(null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        listener?.onPlayShow()
                    }

                } else {
                    listener?.onPlayShow()
                }
            }

            // Failing to fetch the ad must not block playback, so the show is played directly.
            override fun onFailure(request: ModelRequest, throwable: Throwable, message: String) {
                Log.d("Preroll", "Failure getting the the preroll ad")
                listener?.onPlayShow()
            }

        }

    /**
     * playableLiveData returns this same LiveData under a second name.
     */
    val isPlayable: LiveData<Boolean> get() = _isPlayable
    val playableLiveData: LiveData<Boolean> get() = isPlayable

    /**
     * Looked up on every read from the service's static accessor, so it is null until the playback
     * service exists and must be checked at each use.
     */
    private val mPlaybackService: PlaybackService?
        get() = PlaybackService.getPlaybackService()

    /**
     * Passed as the page source to getPosts whenever the video post list is requested.
     */
    var pageSourceValue: String = "null"

    /**
     * Moves the YouTube position by second seconds and clamps it to the video: at 20,000 ms with
     * -30 the target -10,000 becomes 0; at 100,000 ms of a 110,000 ms video, +30 gives 130,000,
     * clamped to 110,000. Player errors are printed and ignored.
     */
    private fun calculateSeekPosition(second: Int) {
        try {
            if (mYouTubePlayer != null) {
                val millis = (mYouTubePlayer!!.currentTimeMillis + second * 1000).let {
                    when {
                        it < 0 -> 0
                        it > mYouTubePlayer!!.durationMillis -> mYouTubePlayer!!.durationMillis
                        else -> it
                    }
                }
                mYouTubePlayer?.seekToMillis(millis)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Decides whether a download may start now. Without the Wi-Fi-only preference it is always
     * true; with it, the answer is whether the Wi-Fi network is connected, and false when no Wi-Fi
     * network is found.
     */
    private fun checkDownloadAvailable(): Boolean {
        return if (PreferenceSettings.getInstance().downloadViaWifi) {
            val connectivity = _context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Lollipop and above scan every network for the Wi-Fi transport; older versions ask
            // for the TYPE_WIFI network directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // the first Wi-Fi network decides
                for (network in connectivity.allNetworks) {
                    val info = connectivity.getNetworkInfo(network)
                    if (connectivity.getNetworkCapabilities(network)
                            .hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return info.isConnected
                    }
                }
                false
            } else {
                val info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                info.isConnected
            }
        } else {
            true
        }
    }

    private fun checkForChecker(): Boolean = false

    /**
     * Runs after the show is chosen. On a fresh start it plays at once only when AUTOPLAY was set
     * and sharedName is not "hero"; otherwise a stored position above zero only clears the reload
     * flag. On a restore it prepares the show again when the saved stream URL equals the current
     * one, so a recreated screen resumes the same post.
     */
    private fun checkShouldAutoPlay(savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : Check should auto play")
        if (savedInstanceState == null) {
            if (isAutoPlay and shouldStartPlay) {
                PlaybackService.setShouldReload(true)
                Logger.logD("ExpandedRepository: should start autoplay selected show")
                invokePlay()
            } else if (getStoredPosition() > 0) {
                PlaybackService.setShouldReload(false)
            }
        } else {
            Log.d(TAG, "Data in savedInstanceStat exists")
            val playedPostUrl = savedInstanceState.getString(ExpandedPlayerActivity.PLAYED_POST_SHOW, "")
            val selectedPostUrl = if (_mShow.value != null && _mShow.value!!.streamUrl?.isNotEmpty() == true) {
                _mShow.value!!.streamUrl
            } else {
                ""
            }
            if (!TextUtils.isEmpty(playedPostUrl) &&
                !TextUtils.isEmpty(selectedPostUrl) &&
                TextUtils.equals(playedPostUrl, selectedPostUrl)) {
                PlaybackDataStore.getInstance().playedShow = _mShow.value
                PlaybackServiceHelper.prepare(_context, _mShow.value)
                Logger.logD("ExpandedRepository: Prepare show to play after restore")
            } else {
                // A restore with a missing or different URL falls back to the live player type
                // without preparing anything.
                _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
            }
        }
    }

    /**
     * Returns the saved playback position: the saved last show's position in on-demand mode,
     * otherwise the per-stream position of the played show, and 0 for a live endless show or when
     * nothing has been played.
     */
    private fun getStoredPosition(): Int {
        Logger.logD("ExpandedRepository : get last stored position")
        return if (isOnDemandOnly) {
            PreferenceSettings.getInstance().lastPlayedShow?.playedPosition ?: 0
        } else {
            val sollavoShow = PlaybackDataStore.getInstance().playedShow
            if (sollavoShow != null && !(sollavoShow.isLive && sollavoShow.isEndless)) {
                PreferenceSettings.getInstance().getShowPosition(sollavoShow.streamUrl)
            } else {
                0
            }
        }
    }

    /**
     * Fills in _mShow when the Intent had none, trying the played show, then lastPlayedShow in
     * on-demand mode or the station's current show otherwise. It then derives the download,
     * contact and voice flags and hands the show to the action bar and like manager, so
     * actionBarListener and likeDislikeManager must exist first, as setup ensures.
     */
    private fun getValidShow(mSelectedShow: ShowModel?) {
        Logger.logD("ExpandedRepository : Try to get valid show to play")
        if (mSelectedShow == null) {
            Logger.logD("ExpandedRepository: Show is null, try to get the played show")
            _mShow.value = PlaybackDataStore.getInstance().playedShow
            Logger.logD("ExpandedRepository: Show exists ${_mShow.value != null}")
            if (_mShow.value == null) {
                if (isOnDemandOnly) _mShow.value = lastPlayedShow!!
                else {
                    _mShow.value = SollavoDataStore.getInstance().currentShow
                    Logger.logD("ExpandedRepository: Show still null, try to get the current show. Show exists ${_mShow.value != null}")
                }
            }
        } else {
            Logger.logD("ExpandedRepository: Show is not null: $_mShow.value")
        }

        downloadUrlExists = _mShow.value?.downloadURL?.isNotEmpty() ?: false
        contactUsExists = _mShow.value?.getInTouch != null

        // Voice is disabled when the features turn it off, for video posts, or when offline; a
        // null feature model counts as enabled.
        isVoiceDisabled = (clientFeatureModel?.isVoiceEnabled() ?:
        true).not() || isVideoPlayer ||
                ConnectionListener.getInstance().checkConnection().not()

        actionBarListener.show = _mShow.value
        mShow.value?.let { likeDislikeManager.setFavModel(it) }
    }

    /**
     * Copies the extras into fields, then picks the show and checks auto-play in that order,
     * because checkShouldAutoPlay reads the chosen show.
     */
    private fun handleIntent(intent: Intent, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : Handle Intent")
        this.intent = intent
        _mShow.value = intent.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)
        videoUrl = intent.getStringExtra(URL_KEY)
        isVideoPlayer = !TextUtils.isEmpty(videoUrl)
        reallyUseFull = intent.getBooleanExtra(ExpandedPlayerActivity.AS_HOME_KEY, true)
        // isFullPlayerAsHome was set in setup from the page configuration; an AS_HOME_KEY of false
        // turns it off for this screen.
        isFullPlayerAsHome = isFullPlayerAsHome && reallyUseFull
        _isPlayable.value = intent.getBooleanExtra(ExpandedPlayerActivity.ISPLAYABLE, true)
        isContinuous = intent.getBooleanExtra("continuousPlay", false)
        _shouldFinish.value = intent.getBooleanExtra(ExpandedPlayerActivity.CLOSE_OPENED_KEY, false)
        isEndless = intent.getBooleanExtra(ExpandedPlayerActivity.ENDLESS_KEY, false)
        isFromDeepLink = intent.getBooleanExtra(ExpandedPlayerActivity.FROM_DEEP_LINK, false)
        sharedName = intent.getStringExtra(ExpandedPlayerActivity.SHAREDNAME_KEY)
        // Only a shared name of exactly "hero" suppresses auto-play; a missing name still allows
        // it.
        shouldStartPlay = !TextUtils.equals(sharedName, "hero")
        isAutoPlay = intent.getBooleanExtra(ExpandedPlayerActivity.AUTOPLAY, false)
        isLoggedIn = intent.getBooleanExtra(ExpandedPlayerActivity.USER_LOGGEDIN_KEY, false)
        isSubscribedIn = intent.getBooleanExtra(ExpandedPlayerActivity.USER_SUBSCRIBED_KEY, false)
        postTime = intent.getStringExtra(ExpandedPlayerActivity.ADD_DATE_KEY)

        getValidShow(_mShow.value)
        checkShouldAutoPlay(savedInstanceState)
    }

    /**
     * Starts playback of the selected show. It returns early when that show is already the played
     * one and is playing; with no selected show the tense defaults to ONGOING.
     */
    private fun invokePlay() {
        Logger.logD("ExpandedRepository : Check is should auto play")
        if (_mShow.value != null && _mShow.value == PlaybackDataStore.getInstance().playedShow &&
            PlaybackServiceHelper.isPlaying()) {
            PlaybackService.setShouldReload(true)
            Log.d(TAG, "Current played show is the same as selected. Exit from auto play.")
            return
        }
        val dataStore = SollavoDataStore.getInstance()
        val clientFeatures = dataStore.clientFeatures
        val tense = if (_mShow.value != null) _mShow.value?.tense else DateHelper.Tense.ONGOING

        // check for LIVE and allow play LIVE only for endless shows
        if (tense != DateHelper.Tense.PAST && isEndless) {
            if (tense == DateHelper.Tense.ONGOING) {
                Log.d(TAG, "play live")
                PlaybackServiceHelper.playLive(_context)
            }
        } else if (clientFeatures != null && clientFeatures.shouldWaitForPreRoll()) {
            // A preroll is requested only when more than the ad interval has passed since the
            // stored preroll time and the service reports it is not paused; a missing service
            // counts as paused. Example: interval 300,000, last preroll at 1,000,000, play at
            // 1,400,000 gives 400,000 > 300,000. The show is then marked played and the time
            // stored before the request.
            val now = System.currentTimeMillis()
            val adTimeInterval = AdsManager.getAdTimeInterval()

            val request = OnPlayRequest()
            val readyToPlay = mPlaybackService?.isPaused ?: true

            mLastPrerollRequestTime = PreferenceSettings.getInstance().previousPrerollTime
            if (now - mLastPrerollRequestTime > adTimeInterval && !readyToPlay) {
                request.setHandler(onPlayHandler)
                if (isPlaying()) {
                    mPlaybackService?.saveLatestPlayedStation()
                }
                PlaybackDataStore.getInstance().playedShow = _mShow.value
                PreferenceSettings.getInstance().previousPrerollTime = now
            } else {
                playWithSoundCloudCheck(tense!!)
            }
            // The request is sent in both branches, but only the preroll branch attaches
            // onPlayHandler; the other branch has already started playback itself.
            request.send()
        } else {
            playWithSoundCloudCheck(tense!!)
        }
    }

    /**
     * Callers need a non-null clientFeatureModel; with null the !! throws.
     */
    private fun isDownloadAvailable(anyStation: Boolean): Boolean {
        return clientFeatureModel?.isDownloadsEnabled(anyStation)!!
    }

    /**
     * True when the client page list or, failing that, the data store's page features contain a
     * FULLPLAYERHOME page.
     */
    private fun isFullPlayerHome(): Boolean {
        Logger.logD("ExpandedRepository : check is Full player as home")
        val fullPlayerHome = PageModel.Type.FULLPLAYERHOME

        val clientHasPages = clientFeatureModel?.pagesModel?.pages != null
        val flavorHasPages = SollavoDataStore.getInstance()?.pageFeatures?.pagesModel?.pages != null

        if (clientHasPages && searchForFullPlayerType(clientFeatureModel?.pagesModel?.pages, fullPlayerHome))
            return true

        if (flavorHasPages && searchForFullPlayerType(SollavoDataStore.getInstance()?.pageFeatures?.pagesModel?.pages, fullPlayerHome))
            return true

        return false
    }

    /**
     * True when the selected show is both live and endless, or when the played show is reported
     * live.
     */
    private fun isLiveShow(): Boolean {
        return ((_mShow.value != null && _mShow.value?.isLive!! && _mShow.value?.isEndless!!) ||
                PlaybackDataStore.getInstance().isPlayedShowLive).also { isLive ->
            Logger.logD("ExpandedRepository: check if show Live: $isLive")
        }
    }

    /**
     * Needs the service to exist; then any one of the service's own playing flag, the helper's
     * playing state or buffering counts as playing.
     */
    private fun isPlaying(): Boolean {
        return mPlaybackService != null && (mPlaybackService?.isPlaying!! ||
                PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering())
    }

    /**
     * Reminders count as available only when a SCHEDULE tab exists and the pages also include a
     * REMINDERS page; with no page model the answer is false.
     */
    private fun isRemindersPageExists(): Boolean {
        Logger.logD("ExpandedRepository : Check if reminder page exists")
        clientFeatureModel?.pagesModel?.let { model ->
            val isScheduleExist = model.tabPages.any { it.type == PageModel.Type.SCHEDULE }
            return if (!isScheduleExist) {
                false
            } else {
                model.pages.any { it.type == PageModel.Type.REMINDERS }
            }
        }
        return false
    }

    /**
     * Parses the field videoUrl, not url, so callers store the URL there first. A URL without
     * "list=" loads the video id after the last "v=", e.g. ".../watch?v=abc" loads "abc"; one with
     * "list=" loads the playlist id after it, e.g. "...&list=PL1" loads "PL1".
     */
    private fun loadYoutubeUrl(url: String?) {
        Logger.logD("ExpandedRepository : Load YouTube video")
        // An empty URL falls back to a default video, whose id is then parsed below.
        if (TextUtils.isEmpty(url)) {
            videoUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg"
        }

        if (videoUrl != null && videoUrl?.lastIndexOf("list=") == -1) {
            val id = videoUrl?.let { it.substring(it.lastIndexOf("v=") + 2) }
            mYouTubePlayer?.loadVideo(id)
        } else {
            val id = videoUrl?.let { it.substring(it.lastIndexOf("list=") + 5) }
            mYouTubePlayer?.loadPlaylist(id)
        }
    }

    /**
     * Stops playback first so the file is not in use, then removes the download and publishes the
     * resulting status with zero progress and an empty message.
     */
    private fun onRemoveDownloadTapped() {
        Logger.logD("ExpandedRepository : on remove downloaded pressed")
        if (isPlaying()) PlaybackServiceHelper.stop(_context, false)
        downloadManager.remove(_mShow.value)
        setDownloadState(downloadManager.getStatus(_mShow.value), 0f, "")
    }

    /**
     * With isSCInWebView off the show goes to play. With it on, a past show that has a
     * lawStreamUrl is stored as the played show and opened through openSCLink instead; every other
     * show plays normally.
     */
    private fun playWithSoundCloudCheck(tense: DateHelper.Tense) {
        Logger.logD("ExpandedRepository : try to play with SC check")
        val dataStore = SollavoDataStore.getInstance()
        val scInWebView = dataStore.clientFeatures!!.isSCInWebView
        if (!scInWebView) {
            if (checkForChecker()) {
                LinkChecker(_mShow.value?.streamUrl, object : LinkChecker.ResponseListener {
                    override fun invalid() {
                        if (listener != null) {
                            listener!!.openSCLink(_mShow.value?.lawStreamUrl)
                        }
                    }

                    override fun valid() {
                        play(_mShow.value, isFromDeepLink, null)
                    }
                }).execute()
            } else {
                play(_mShow.value, isFromDeepLink, null)
            }
        } else if (tense == DateHelper.Tense.PAST && !TextUtils.isEmpty(_mShow.value?.lawStreamUrl)) {
            PlaybackDataStore.getInstance().playedShow = _mShow.value
            if (listener != null) {
                listener!!.openSCLink(_mShow.value?.lawStreamUrl)
            }
        } else {
            play(_mShow.value, isFromDeepLink, null)
        }
    }

    /**
     * A PopupMenu on a throwaway View serves only to obtain an empty Menu to inflate
     * player_sheet_menu into. Each call replaces actionsMenu, which brings back every item hidden
     * earlier.
     */
    private fun prepareMenu() {
        Logger.logD("ExpandedRepository: Prepare bottom sheet menu")
        val popupMenu = PopupMenu(_context, View(_context))
        actionsMenu = popupMenu.menu
        popupMenu.menuInflater.inflate(R.menu.player_sheet_menu, actionsMenu)
    }

    /**
     * Reads the status, and the progress only while downloading, then routes both through
     * setDownloadState; does nothing when downloads are disabled.
     */
    private fun refreshDownloadState() {
        Logger.logD("ExpandedRepository: Refresh download state")
        if (!isDownloadAvailable(false)) {
            return
        }
        val status = downloadManager.getStatus(_mShow.value)
        val progress = if (status == ShowsDownloadManager.STATUS_DOWNLOADING) {
            downloadManager.getProgress(_mShow.value)
        } else {
            0f
        }
        setDownloadState(status, progress, null)
    }

    /**
     * Clears postTime, then scans the full-player post list for a post whose show has the same
     * stream URL; with several matches the last one with a calendar wins, and with none postTime
     * stays empty.
     */
    private fun searchForData(show: ShowModel) {
        postTime = ""
        FullPlayerUtils.getInstance().posts?.let { posts ->
            posts.forEach {
                if (it.show != null && TextUtils.equals(it.show!!.streamUrl, show.streamUrl)) {
                    it.calendar?.let{ calendar -> postTime = DateHelper.getPlayerTime(calendar) }
                }
            }
        }
    }

    /**
     * Linear scan; a null or empty list gives false.
     */
    private fun searchForFullPlayerType(pages: List<PageModel>?, fullPlayerType: PageModel.Type): Boolean {
        if (pages.isNullOrEmpty()) {
            return false
        }
        pages.forEach {
            if (it.type == fullPlayerType) {
                return true
            }
        }
        return false
    }

    /**
     * Applies a download status coming from the manager or a broadcast. It does nothing when
     * downloads are disabled and otherwise always ends by publishing the new state.
     */
    private fun setDownloadState(state: Int, progress: Float, message: String?) {
        if (!isDownloadAvailable(false)) {
            return
        }
        Logger.logD("ExpandedRepository : set Download state")

        downloadErrorMessage = message
        when (state) {
            ShowsDownloadManager.STATUS_DOWNLOADED -> {
                Logger.logD("ExpandedRepository : DOWNLOADED")
                // The cached bitmap, when present, is written under the action bar show's stream
                // URL.
                if (downloadedShowBmp != null) {
                    PreferenceSettings.getInstance().writeShowBitmap(actionBarListener.show.streamUrl, downloadedShowBmp)
                }
            }
            ShowsDownloadManager.STATUS_DOWNLOADING -> {
                // Progress arrives as a fraction: 0.456 becomes 46.
                percentProgress = (progress * 100).roundToInt()
                Logger.logD("ExpandedRepository : DOWNLOADING")
            }
            ShowsDownloadManager.STATUS_FAILED -> {
                Logger.logD("ExpandedRepository : FAILURE")
                // On failure the previous state is briefly reset to STATUS_NONE before being set
                // to STATUS_FAILED below, so observers see the change even if it was already stored.
                _previousDownloadState.value = ShowsDownloadManager.STATUS_NONE
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
            ShowsDownloadManager.STATUS_NONE -> {
                Logger.logD("ExpandedRepository : UNKNOWN")
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
        }
        _previousDownloadState.value = state
    }

    /**
     * Picks VIDEOPLAYER for video posts; LIVEPLAYER for live endless shows, for the station's
     * current show (same stream URL) and when there is no show; POSTPLAYER otherwise. Speed is
     * offered only for POSTPLAYER, reminders only for the live type. player and topPlayer must
     * already be set.
     */
    private fun setPlayerType() {
        Logger.logD("ExpandedRepository : set correct player type")
        if (isVideoPlayer) {
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.VIDEOPLAYER
            speedExists = false
            remindersExists = false
        } else if (_mShow.value != null) {
            val currentShow = SollavoDataStore.getInstance().currentShow
            val isCurrent = currentShow != null && TextUtils.equals(_mShow.value?.streamUrl, currentShow.streamUrl)

            // Example: a recorded show whose stream URL differs from the current show's gets
            // POSTPLAYER; the same show while it is the station's current one gets LIVEPLAYER.
            if ((_mShow.value?.isEndless!! && _mShow.value?.isLive!!)
                || (isCurrent || (_mShow.value == null && isFullPlayerAsHome))) {
                // show will work as LIVE
                speedExists = false
                remindersExists = isRemindersPageExists()
                _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
            } else {
                // show will work as RECORDED
                speedExists = true
                remindersExists = false
                _playerTypeLiveData.value = MiniPlayerView.PlayerType.POSTPLAYER
            }
        } else {
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
        }

        Logger.logD("ExpandedRepository: Current player type is ${_playerTypeLiveData.value}")

        // A past recorded show refreshes its download state; a live player loads the schedule so
        // onScheduleLoaded can work out whether a reminder exists.
        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.POSTPLAYER) {
            if (isDownloadAvailable(false) && _mShow.value != null &&
                _mShow.value?.tense == DateHelper.Tense.PAST
            ) {
                refreshDownloadState()
            }
        } else if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER) {
            if (isRemindersPageExists()) {
                Logger.logD("ExpandedRepository : load scheduled")
                RemindersManager.getInstance().loadSchedule()
            }
        }
        player.playerType = _playerTypeLiveData.value
        topPlayer.playerType = _playerTypeLiveData.value
    }

    /**
     * An unplayable show puts both mini players into scheduled mode; playable ones are left as
     * they are.
     */
    private fun setupMiniPlayer() {
        Logger.logD("ExpandedRepository : setup MiniPlayer")
        if (!_isPlayable.value!!) {
            player.setupScheduledShow(false)
            topPlayer.setupScheduledShow(false)
        }
    }

    private fun storeLastPlayerState(playbackState: PlaybackService.PlaybackState) {
        Logger.logD("ExpandedRepository: Store last playback state: $playbackState")
        this.playbackState = playbackState
    }

    /**
     * Records the analytics event, then returns the result of scheduling; the show must be
     * non-null because of the !!.
     */
    fun addReminder(): Boolean {
        Logger.logD("ExpandedRepository: Add reminder for show: ${_mShow.value}")
        AnalyticsHelper.reminderStateAction(_mShow.value!!.name, true)
        return RemindersManager.getInstance().scheduleReminder(_mShow.value, false)
    }

    /**
     * A null feature model counts as no playlist.
     */
    fun bottomSheetAvailable(): Boolean {
        val playerItemsAvailable = clientFeatureModel?.isPlayerItemsAvailable == true
        Logger.logD("ExpandedRepository: Check if bottom sheet playlist available: $playerItemsAvailable")
        return playerItemsAvailable
    }

    /**
     * _context must be an AppCompatActivity, otherwise the cast throws.
     */
    fun checkGCM() {
        GcmRegisterUtils((_context as AppCompatActivity)).checkGcm(clientFeatureModel?.pushRegId,
            clientFeatureModel?.pushSenderId)
    }

    fun checkStationInFavorites(): Boolean {
        Logger.logD("ExpandedRepository : Check station in favorites")
        return PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().stationModel)
    }

    /**
     * Styles the player, attaches the screen as event listener when it implements the interfaces,
     * links both mini players, and loads the URL unless the same player instance is being reused.
     */
    fun configureYouTubePlayer(useSameInstance: Boolean) {
        Logger.logD("ExpandedRepository : setup YouTube player")
        mYouTubePlayer?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
        if (_context is YouTubePlayer.PlaybackEventListener)
            mYouTubePlayer?.setPlaybackEventListener(_context)
        if (_context is YouTubePlayer.PlayerStateChangeListener)
            mYouTubePlayer?.setPlayerStateChangeListener(_context)
        player.joinToYouTube(mYouTubePlayer)
        topPlayer.joinToYouTube(mYouTubePlayer)
        // An empty URL is replaced with a fixed default video before loading.
        if (TextUtils.isEmpty(videoUrl)) {
            videoUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg"
        }
        if (!useSameInstance) {
            loadYoutubeUrl(videoUrl)
        }
    }

    fun getDownloadDialogMessage(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_message)
    }

    fun getDownloadDialogNegative(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_negative)
    }

    fun getDownloadDialogPositive(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_positive)
    }

    fun getDownloadDialogTitle(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_title)
    }

    /**
     * Takes the duration in ms from the playback service, or from the YouTube player for video;
     * 1000 ms or less gives an empty string, so 800 yields "" while 61,000 is formatted.
     */
    fun getDuration(): String {
        var duration: Int = 0
        if (_playerTypeLiveData.value != MiniPlayerView.PlayerType.VIDEOPLAYER) {
            if (mPlaybackService != null) {
                duration = mPlaybackService!!.getDuration()
            }
        } else if (mYouTubePlayer != null) {
            duration = mYouTubePlayer!!.durationMillis
        }

        Logger.logD("ExpandedRepository: get duration of the playback: $duration")

        return (if (duration > 1000) DateHelper.formatMillisToString(duration.toLong()) else "")
    }

    /**
     * Builds the hint from the same three cases isCommandAvailable uses, so it lists only accepted
     * commands: live, stop and close for no played show or a live endless one; show, stop or
     * resume, and close for a recorded one; live, stop and open page when the full player is home.
     */
    fun getTip(): String {
        Logger.logD("ExpandedRepository: Get tip for voice recognition dialog")
        val isPlaying = isPlaying()
        return if (!isFullPlayerAsHome) {
            val playedShow = PlaybackDataStore.getInstance().playedShow
            if (playedShow == null || (playedShow.isEndless && playedShow.isLive)) {
                LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip)+
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live)+
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)+
                        LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page)
            } else {
                val builder = StringBuilder()
                builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip))
                builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_show))

                if (isPlaying) builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)) else
                    builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_resume))
                builder.append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page))
                builder.toString()
            }
        } else LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip)+
                LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live)+
                LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)+
                LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_open_page)
    }

    /**
     * intent must already be set by handleIntent; the second part is the title extra or null.
     */
    fun getVideoUrl(): Pair<String?, String?> {
        return (videoUrl to intent.getStringExtra(TITLE_KEY))
    }

    fun getWebViewRedirectString(): String {
        return LocaleUtils.getInstance().getString(R.string.redirect_to_webview)
    }

    /**
     * videoUrl must be non-null here because of the !!.
     */
    fun getYoutubePlayer() = PlayerYouTubeFrag.newInstance(videoUrl!!)

    /**
     * A broadcast without an id (the Long.MIN_VALUE default) is treated as the current show's; one
     * with another show's id is ignored. Missing status and progress default to STATUS_NONE and 0.
     */
    fun handleDownloadStateChanged(intent: Intent) {
        Logger.logD("ExpandedRepository: Handle download state changed")
        val id = intent.getLongExtra(ShowsDownloadManager.ID_KEY, Long.MIN_VALUE)
        if (id != Long.MIN_VALUE && id != downloadManager.identifier(_mShow.value)) {
            // It's not download of current show. Skip it.
            return
        }
        setDownloadState(
            intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, ShowsDownloadManager.STATUS_NONE),
            intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0f),
            intent.getStringExtra(ShowsDownloadManager.MESSAGE_KEY)
        )
    }

    /**
     * Called when leaving the screen. When nothing plays, buffers or was just asked to play, the
     * service is stopped: on-demand and notification launches pass false, other launches pass
     * true, which the log ties to clearing the show. When something plays it is still stopped with
     * true if the full player is home, this screen was not opened as home, and the show is not
     * live.
     */
    fun handleShowOnExit() {
        Logger.logD("ExpandedRepository : Handle show on exit")
        if (!PlaybackServiceHelper.isPlaying() &&
            !PlaybackServiceHelper.isBuffering() &&
            !TextUtils.equals(PlaybackServiceHelper.getLastAction(), "com.sollavo.core.player.action.PLAY")) {
            Logger.logE("ERROR: ExpandedPlayerActivity will stop service")
            if (isOnDemandOnly) {
                PlaybackServiceHelper.stop(_context, false)
                Logger.logD("ExpandedRepository : Stop playback. Because it's on demand only.")
            } else if (PreferenceSettings.getInstance().openedFromNotification) {
                PlaybackServiceHelper.stop(_context, false)
                PreferenceSettings.getInstance().setOpenedFromNotification(false)
                Logger.logD("ExpandedRepository : Stop playback. because it was opened from notification.")
            } else {
                PlaybackServiceHelper.stop(_context, true)
                Logger.logD("ExpandedRepository : Stop playback. because it was NOT opened from notification. Clear show")
            }
        } else if (isFullPlayerHome() && !reallyUseFull && !isLiveShow()) {
            Logger.logD("ExpandedRepository : Stop playback, because isFullPlayerAsHome: ${isFullPlayerHome()} " +
                    "and really not use full: ${!reallyUseFull} and not is live ${!isLiveShow()}")
            PlaybackServiceHelper.stop(_context, true)
        }
    }

    /**
     * The when covers every enum constant, so adding a constant requires a branch here.
     */
    fun isActionAvailable(action: PlayerActions): Boolean {
        return when (action) {
            PlayerActions.SHARE,
            PlayerActions.FAVORITES_STATIONS -> true
            PlayerActions.CONTACT_US -> contactUsExists
            PlayerActions.VOICE -> (isVoiceDisabled.not())
            PlayerActions.DOWNLOAD -> downloadUrlExists
            PlayerActions.REMINDER -> remindersExists
            PlayerActions.SPEED -> speedExists
        }
    }

    /**
     * Returns whether a voice command applies in the current state; null is in no set and gives
     * false. Example: a recorded played show while paused accepts RESUME but not STOP.
     */
    fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        Logger.logD("ExpandedRepository: check if command $command available")
        if (!isFullPlayerAsHome) {
            val playedShow = PlaybackDataStore.getInstance().playedShow
            if (playedShow == null || (playedShow.isEndless && playedShow.isLive)) {
                return EnumSet.of(
                    SpeechToTextUtil.Command.LIVE,
                    SpeechToTextUtil.Command.STOP,
                    SpeechToTextUtil.Command.CLOSE_PAGE
                ).contains(command)
            }
            return if (isPlaying()) {
                EnumSet.of(
                    SpeechToTextUtil.Command.NEXT,
                    SpeechToTextUtil.Command.PREVIOUS,
                    SpeechToTextUtil.Command.STOP,
                    SpeechToTextUtil.Command.CLOSE_PAGE
                ).contains(command)
            } else {
                EnumSet.of(
                    SpeechToTextUtil.Command.NEXT,
                    SpeechToTextUtil.Command.PREVIOUS,
                    SpeechToTextUtil.Command.RESUME,
                    SpeechToTextUtil.Command.CLOSE_PAGE
                ).contains(command)
            }
        }
        return EnumSet.of(
            SpeechToTextUtil.Command.LIVE,
            SpeechToTextUtil.Command.STOP,
            SpeechToTextUtil.Command.OPEN_PAGE
        ).contains(command)
    }

    fun isFullSollavoRadio(): Boolean {
        return AppConfigDataStore.getInstance().isFullSollavoRadioApp
    }

    /**
     * False when there is no show.
     */
    fun isShowDownloading(): Boolean {
        Logger.logD("ExpandedRepository : check if show downloading")
        return _mShow.value != null && downloadManager.getStatus(_mShow.value) == ShowsDownloadManager.STATUS_DOWNLOADING
    }

    /**
     * Fresco's data source fills asynchronously, so a bitmap is returned only when the decoded
     * 70x70 image is already available at call time; otherwise, or on any error, the placeholder
     * drawable is returned as a bitmap.
     */
    fun loadImage(): Bitmap {
        Logger.logD("ExpandedRepository: Load image")
        if (_mShow.value != null && !_mShow.value?.imageUrl.isNullOrEmpty()) {
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(_mShow.value?.imageUrl))
                .setResizeOptions(ResizeOptions(70, 70))
                .build()
            val dataSource: DataSource<CloseableReference<CloseableImage>> =
                Fresco.getImagePipeline().fetchDecodedImage(request, _context)

            try {
                if (dataSource.result != null) {
                    val closeableReference = dataSource.result
                    closeableReference?.let {
                        val imageBitMap = closeableReference.get()
                        if (imageBitMap != null && imageBitMap is CloseableBitmap) {
                            val bitmap = imageBitMap.underlyingBitmap
                            return bitmap
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val ic = _context.resources.getDrawable(R.drawable.album_cover_placeholder)
        return ic.toBitmap()
    }

    /**
     * Within the first 10 s of a video it loads the post before the current one in the video list,
     * e.g. current at index 3 loads index 2; past 10 s it only seeks back to the start. The load
     * happens only with an active YouTube player, and both mini players then show the new title
     * and summary.
     */
    fun onBackwardTapped() {
        Logger.logD("ExpandedRepository: on backward tapped")
        try {
            val posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
            var selected: PostModel? = null
            if (posts != null) {
                val ps = posts.posts
                var currPosition = 0
                try {
                    if (mYouTubePlayer != null) {
                        currPosition = mYouTubePlayer!!.currentTimeMillis
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (currPosition < 10_000) {
                    var index = -1
                    for (i in 0 until ps.size) {
                        selected = ps[i]!!
                        if (selected.clickURL == videoUrl) {
                            index = i
                            break
                        }
                    }
                    // After the search the index is moved back by one, so a value of 0 or more
                    // means a previous post exists.
                    index--
                    if (index >= 0) {
                        selected = ps[index]
                    }
                } else {
                    try {
                        mYouTubePlayer?.seekToMillis(0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            if (selected != null) {
                try {
                    Logger.logD("ExpandedRepository: Previous video exists. Try to play it")
                    if (mYouTubePlayer != null) {
                        videoUrl = selected.clickURL
                        mYouTubePlayer?.pause()
                        loadYoutubeUrl(videoUrl)
                        player.setPlayed(selected.title, selected.summary)
                        topPlayer.setPlayed(selected.title, selected.summary)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Seeks 30 s back; calculateSeekPosition clamps the result at 0.
     */
    fun onBackwardTapped30() {
        Logger.logD("ExpandedRepository: On backward 30 tapped")
        calculateSeekPosition(-30)
    }

    /**
     * Delegates to the action bar handler with no extra argument.
     */
    fun onContactUsActionClick() {
        Log.d(TAG, "Contact us tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null)
    }

    /**
     * The like manager updates the rating, then manageLikeState reports back through
     * onManagedLikeState.
     */
    fun onDislikeActionClick() {
        Logger.logD("ExpandedRepository: On dislike action click")
        likeDislikeManager.changeLikeState(Rating.DISLIKE)
        likeDislikeManager.manageLikeState()
    }

    /**
     * isRemoved true means the user chose the remove action rather than download.
     */
    fun onDownloadActionClick(isRemoved: Boolean) {
        if (isRemoved.not()) {
            Logger.logD("ExpandedRepository : on player download pressed")
            actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Download, null)
        } else {
            onRemoveDownloadTapped()
        }
    }

    /**
     * Only NOT_PLAYABLE is handled: the player is released and detached from both mini players so
     * later calls see null; other reasons are only logged.
     */
    fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        Logger.logD("ExpandedRepository: YouTube player on Error")
        if (errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {
            mYouTubePlayer?.release()
            mYouTubePlayer = null
            player.joinToYouTube(null)
            topPlayer.joinToYouTube(null)
            Log.d(TAG, "YouTube video play Error. Video not playable. Try to open video in Web")
        }
    }

    /**
     * Adds the station when it is absent and returns true; when it is already present it records
     * the removal event and returns false, and this method itself does not change the list in that
     * case.
     */
    fun onFavoritesActionClick(): Boolean {
        val isStationInFavorites: Boolean
        if (!checkStationInFavorites()) {
            PreferenceSettings.getInstance()
                .addStationToFavorites(SollavoDataStore.getInstance().stationModel)
            isStationInFavorites = true
            Logger.logD("ExpandedRepository: on add station to favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick("add_station_to_favorites")
        } else {
            isStationInFavorites = false
            Logger.logD("ExpandedRepository: on remove station from favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick("remove_station_from_favorites")
        }
        return isStationInFavorites
    }

    /**
     * Loads the post after the one whose clickURL equals videoUrl, e.g. current at index 3 loads
     * index 4; the load happens only with an active YouTube player.
     */
    fun onForwardTapped() {
        Logger.logD("ExpandedRepository: On Forward tapped")
        try {
            val posts = SollavoDataStore.getInstance()?.getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
            var selected: PostModel? = null
            if (posts != null) {
                val ps = posts.posts

                var index = -1
                for (i in 0 until ps.size) {
                    selected = ps[i]!!
                    if (selected.clickURL == videoUrl) {
                        index = i
                        break
                    }
                }
                index++
                if (index < ps.size) {
                    selected = ps[index]
                }
            }
            if (selected != null) {
                try {
                    Logger.logD("ExpandedRepository: Next video exists. try tp play it")
                    if (mYouTubePlayer != null) {
                        videoUrl = selected.clickURL
                        mYouTubePlayer?.pause()
                        loadYoutubeUrl(videoUrl)
                        player.setPlayed(selected.title, selected.summary)
                        topPlayer.setPlayed(selected.title, selected.summary)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Seeks 30 s forward; calculateSeekPosition clamps the result at the video's duration.
     */
    fun onForwardTapped30() {
        Logger.logD("ExpandedRepository: on forward 30 tapped")
        calculateSeekPosition(30)
    }

    /**
     * Publishes the clicked show with whether it may play: a premium show needs a logged-in,
     * subscribed user, while a non-premium or missing show may always play. Example: premium,
     * logged in, not subscribed gives false. For video posts the clicked post is also loaded
     * directly. The cast throws for models that are not PostModel.
     */
    override fun onItemClick(model: Model?, view: View?, position: Int) {
        Logger.logD("ExpandedRepository: On full player playlist item pressed")
        model as PostModel
        val show = model.show
        val isPremium = show != null && show.isPremium
        _postClickLiveData.value = model.show to (isLoggedIn && isSubscribedIn || !isPremium)
        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER) {
            try {
                if (mYouTubePlayer != null) {
                    videoUrl = model.clickURL
                    mYouTubePlayer?.pause()
                    loadYoutubeUrl(videoUrl)
                    player.setPlayed(model.title, model.summary)
                    topPlayer.setPlayed(model.title, model.summary)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The overload without a view does nothing; only the overload above reacts to clicks.
     */
    override fun onItemClick(model: Model?, position: Int) {}

    fun onLikeActionClick() {
        Logger.logD("ExpandedRepository: On like action click")
        likeDislikeManager.changeLikeState(Rating.LIKE)
        likeDislikeManager.manageLikeState()
    }

    /**
     * state must be non-null; the message id becomes -1 when no message is wanted.
     */
    override fun onManagedLikeState(state: Rating?, withMessage: Boolean) {
        Logger.logD("ExpandedRepository: On Manage Like state")
        _likeStatusLiveData.value = state!! to if (withMessage) likeDislikeManager.resId else -1
    }

    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("ExpandedRepository: On model fetched failed for notification: $notificationName")
    }

    /**
     * Handles three notifications independently. A changed played show replaces the displayed one
     * and refreshes postTime. A changed current show replaces it only when the full player is home
     * and, if nothing plays, reruns the fresh-start auto-play check. A playing-songs update sets
     * the action bar song only for a playable live player.
     */
    override fun onModelFetched(notificationName: String?, model: Any?) {
        if (notificationName == PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION &&
            model != null && _mShow.value != model) {
            searchForData(model as ShowModel)
            _mShow.value = model
            Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : PLAYED_SHOW_CHANGED_NOTIFICATION. Show changed.")
        }

        // check the changes in current show if full app as home
        if (notificationName == SollavoDataStore.CURRENT_SHOW_NOTIFICATION && isFullPlayerAsHome && model != null &&
            _mShow.value != model) {
            Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Show changed.")
            _mShow.value = model as ShowModel
            if (!isPlaying()) {
                checkShouldAutoPlay(null)
            }
        }

        if (notificationName == SollavoDataStore.PLAYING_SONGS_NOTIFICATION && model != null) {
            if (_isPlayable.value!! && _playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER) {
                actionBarListener.setSong((model as PlayingSongsModel).currentSong)
            }
        }
    }

    /**
     * Recomputes visibility each time the menu opens. Every later check only hides items, so
     * offline state, an empty URL or missing contact info override the download decision above.
     * Items that are only ever hidden here stay hidden until prepareMenu inflates a new menu in
     * onStart.
     */
    fun onMoreActionClick() {
        Logger.logD("ExpandedRepository: On more action click")
        // check the applied settings and need for all actions
        if (isDownloadAvailable(false) && checkDownloadAvailable() &&
            _playerTypeLiveData.value == MiniPlayerView.PlayerType.POSTPLAYER) {
            // For a downloaded show the remove action takes the place of download.
            if (downloadManager.getStatus(mShow.value) == ShowsDownloadManager.STATUS_DOWNLOADED) {
                actionsMenu.findItem(R.id.actionDownload).isVisible = false
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = true
                Logger.logD("ExpandedRepository: Download available. Show Downloaded. Display 'remove downloaded' action")
            } else {
                actionsMenu.findItem(R.id.actionDownload).isVisible = true
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = false
                Logger.logD("ExpandedRepository: Download available. Display Download action")
            }
        } else {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            Logger.logD("ExpandedRepository: Download not available. Hide this action")
        }

        // Outside on-demand mode an empty download URL hides download even when the checks above
        // showed it.
        if (!isOnDemandOnly && (mShow.value == null || mShow.value!!.downloadURL.isNullOrEmpty())) {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            Logger.logD("ExpandedRepository: Download URL is empty. Hide Download action")
        }

        // check the needs in reminders
        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists()) {
            // The icon reflects isReminderAdded, which onScheduleLoaded, reminderAdded and
            // removeReminder keep up to date.
            if (isReminderAdded) {
                Logger.logD("ExpandedRepository: Reminder available and added ")
                actionsMenu.findItem(R.id.actionReminder).setIcon(R.drawable.ic_reminder_added)
            } else {
                Logger.logD("ExpandedRepository: Reminder is Available and NOT added")
                actionsMenu.findItem(R.id.actionReminder).setIcon(R.drawable.ic_alarm_white)
            }
        } else {
            actionsMenu.findItem(R.id.actionReminder).isVisible = false
            Logger.logD("ExpandedRepository: Reminder not available. Hide Reminder action")
        }

        // remove speed if LIVE or Video
        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER ||
            _playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER) {
            actionsMenu.findItem(R.id.actionPlayerSpeed).isVisible = false
            Logger.logD("ExpandedRepository: Player type is Video or Live. Remove the speed button")
        }

        // Hide download, share and contact actions if there is no internet connection
        if (!ConnectionListener.getInstance().checkConnection()) {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            actionsMenu.findItem(R.id.actionShare).isVisible = false
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: No Internet connection")
        }

        if (mShow.value == null || mShow.value!!.getInTouch == null) {
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: Action Contact us not available. Hide it")
        }

        if (isVoiceDisabled) {
            actionsMenu.findItem(R.id.speech_recognition).isVisible = false
            Logger.logD("ExpandedRepository: Voice not available. Hide this action")
        }

        _menuLiveData.value = actionsMenu
    }

    /**
     * For video only, saves the position and marks the video finished when position equals
     * duration, e.g. 110,000 of 110,000.
     */
    fun onPause() {
        Logger.logD("ExpandedRepository : onPause")
        try {
            if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER && mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(
                    videoUrl, mYouTubePlayer!!.currentTimeMillis, mYouTubePlayer!!.durationMillis
                )
                PreferenceSettings.getInstance().setShowFinished(videoUrl,
                    mYouTubePlayer?.currentTimeMillis == mYouTubePlayer?.durationMillis)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns whether the show already has a reminder, so the caller can choose between adding and
     * removing.
     */
    fun onReminderActionClick(): Boolean {
        return RemindersManager.getInstance().hasReminder(mShow.value)
    }

    /**
     * Once true the flag stays true. Otherwise the screen finishes when there is no show, it is
     * not a video and the full player is not home. handleIntent must have run because of the !!.
     */
    fun onResume() {
        Logger.logD("ExpandedRepository : onResume()")
        if (_shouldFinish.value!!) {
            _shouldFinish.value = true
        } else {
            _shouldFinish.value = (_mShow.value == null && _playerTypeLiveData.value != MiniPlayerView.PlayerType.VIDEOPLAYER &&
                    !isFullPlayerAsHome)
        }
    }

    /**
     * A failed schedule load is reported to the user through the toast LiveData.
     */
    override fun onScheduleLoadFailed() {
        Logger.logD("ExpandedRepository: On scheduled loading failed")
        _toastLiveData.value = LocaleUtils.getInstance().getString(R.string.connection_error_message)
    }

    /**
     * The reminder lookup runs in a GlobalScope coroutine, so isReminderAdded is written from that
     * coroutine rather than the caller's thread.
     */
    override fun onScheduleLoaded() {
        GlobalScope.launch {
            Logger.logD("ExpandedRepository: On scheduled list loaded ")
            isReminderAdded = RemindersManager.getInstance().hasReminder(_mShow.value)
        }
    }

    fun onShareActionClick() {
        Log.d(TAG, "Share show tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Share, null)
    }

    /**
     * Registers the listeners that onStop removes and prepares a fresh menu. Returns whether to
     * show the playlist bottom sheet: false when the full player is home (after recording a
     * successful load), otherwise the feature flag, false when the features are null.
     */
    fun onStart(): Boolean {
        Logger.logD("ExpandedRepository : onStart()")
        // register Listeners
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)

        try {
            Logger.logD("ExpandedRepository : try to register download manager")
            // Registration failures are printed and ignored so the screen can still start.
            downloadManager.register()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        RemindersManager.getInstance().setOnScheduleReadyListener(this)

        prepareMenu()
        return if (isFullPlayerAsHome) {
            PreferenceSettings.getInstance().setSuccessLoadTabActivity(true)
            false
        } else clientFeatureModel != null && clientFeatureModel.isPlayerItemsAvailable
    }

    /**
     * Reverses onStart and releases the YouTube player. For an unplayable show whose played show
     * has no stream URL the previous show is restored. A download of the current show that has not
     * finished is removed before the manager is released.
     */
    fun onStop() {
        Logger.logD("ExpandedRepository : onStop()")
        FullPlayerUtils.getInstance().setListener(null)
        RemindersManager.getInstance().setOnScheduleReadyListener(null)
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)

        if (::player.isInitialized) {
            player.volumeMonitoring(false)
        }
        if (!_isPlayable.value!!) {
            if (PlaybackDataStore.getInstance().playedShow != null &&
                TextUtils.isEmpty(PlaybackDataStore.getInstance().playedShow!!.streamUrl)) {
                PlaybackDataStore.getInstance().returnPreviousShow()
            }
        }
        try {
            if (mYouTubePlayer != null) {
                Logger.logD("ExpandedRepository : release YouTube player")
                mYouTubePlayer?.release()
                mYouTubePlayer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists()) {
            RemindersManager.getInstance().unregisterScheduleListener()
            Logger.logD("ExpandedRepository : unregister schedule listener")
        }

        try {
            Logger.logD("ExpandedRepository : Release download manager")
            if (_mShow.value != null && downloadManager.getStatus(_mShow.value) != ShowsDownloadManager.STATUS_DOWNLOADED) {
                downloadManager.remove(_mShow.value)
            }
            downloadManager.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the position and finished flag the same way as onPause, then pauses.
     */
    fun pauseVideo() {
        try {
            if (mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl,
                    mYouTubePlayer!!.currentTimeMillis, mYouTubePlayer!!.durationMillis)
                PreferenceSettings.getInstance().setShowFinished(videoUrl,
                    mYouTubePlayer?.currentTimeMillis == mYouTubePlayer?.durationMillis)
                mYouTubePlayer?.pause()
                Logger.logD("ExpandedRepository : YouTube player. Pause video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards to the listener; nothing happens without one.
     */
    protected fun play(show: ShowModel?, isFromDeepLink: Boolean, preroll: PrerollModel?) {
        Logger.logD("ExpandedRepository: Play called")
        listener?.play(show, isFromDeepLink, preroll)
    }

    fun playVideo() {
        try {
            if (mYouTubePlayer != null) {
                mYouTubePlayer?.play()
                Logger.logD("ExpandedRepository : YouTube player. Play video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * False when there is no player or the player throws.
     */
    fun playingVideo(): Boolean {
        try {
            Log.d(TAG, "Check if Youtube playing now")
            if (mYouTubePlayer != null) {
                return mYouTubePlayer?.isPlaying ?: false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Chooses the model that the like manager and action bar follow and returns it: the song for a
     * playable live page that is not a post player and has a song, otherwise the show. Live with
     * neither song nor show only updates the top player and returns null; with no show nothing
     * changes and null is returned.
     */
    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) : Model? {
        Logger.logD("ExpandedRepository : refresh page called")
        if (_mShow.value != null) {
            if (isLive && _isPlayable.value!! && _playerTypeLiveData.value != MiniPlayerView.PlayerType.POSTPLAYER) {
                if (song != null) {
                    actionBarListener.setSong(song)
                    likeDislikeManager.setFavModel(song)
                    Logger.logD("ExpandedRepository : set song model for like manager and actionBar")
                    return song
                } else if (show != null) {
                    actionBarListener.show = _mShow.value
                    likeDislikeManager.setFavModel(mShow.value!!)
                    Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")
                    return _mShow.value
                } else {
                    topPlayer.setPlayed(show, song, isLive)
                }
            } else {
                actionBarListener.show = _mShow.value
                likeDislikeManager.setFavModel(mShow.value!!)
                Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")
                return _mShow.value
            }
        }
        return null
    }

    fun reminderAdded() {
        isReminderAdded = true
    }

    /**
     * Requires a non-null show; the flag is cleared after the removal so the menu icon follows.
     */
    fun removeReminder() {
        Logger.logD("ExpandedRepository: Remove reminder for show: ${_mShow.value}")
        AnalyticsHelper.reminderStateAction(_mShow.value!!.name, false)
        RemindersManager.getInstance().removeReminders(_mShow.value)
        isReminderAdded = false
    }

    /**
     * Only a post-player show is saved; checkShouldAutoPlay prepares it again on restore when its
     * stream URL still matches.
     */
    fun saveInstance(): Bundle {
        val bundle = Bundle()
        if (_playerTypeLiveData.value == MiniPlayerView.PlayerType.POSTPLAYER && mShow.value != null) {
            bundle.putString(ExpandedPlayerActivity.PLAYED_POST_SHOW, _mShow.value?.streamUrl)
        }
        return bundle
    }

    /**
     * Order matters: the state is cached, both players stored, the player type decided (which
     * needs both players), then scheduled mode, continuous play, seek controls and state are
     * applied to both.
     */
    fun setMiniPlayer(miniPlayer: MiniPlayerView, topPlayer: MiniPlayerView,
                      playbackState: PlaybackService.PlaybackState) {
        Logger.logD("ExpandedRepository : set MiniPlayer along with topPlayer in bottom sheet")
        storeLastPlayerState(playbackState)
        player = miniPlayer
        this.topPlayer = topPlayer
        setPlayerType()
        setupMiniPlayer()
        Logger.logD("ExpandedRepository: Setup expanded player. Configure miniPlayer. Set is continuous: $isContinuous")
        player.isContinuousPlay = isContinuous
        player.setSeekControlsVisibility()
        player.playbackState = this.playbackState

        topPlayer.isContinuousPlay = isContinuous
        topPlayer.setSeekControlsVisibility()
        topPlayer.playbackState = this.playbackState
    }

    /**
     * topPlayer is set together with player, so checking player covers both; the main player is
     * updated only when asked.
     */
    fun setPlayerState(state: PlaybackService.PlaybackState, updateMiniPlayer: Boolean) {
        storeLastPlayerState(state)
        if (::player.isInitialized) {
            if (updateMiniPlayer)
                player.playbackState = state
            topPlayer.playbackState = state
        }
    }

    override fun setPodcastsResult(message: String?) {
        _podcastResultLiveData.value = message
    }

    /**
     * Entry point that must precede the other calls. The home flag is computed before handleIntent
     * narrows it, and the two helpers are created before getValidShow uses them.
     */
    fun setup(intent: Intent, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : setup")
        isFullPlayerAsHome = isFullPlayerHome()
        actionBarListener = ActionBarListener(_context)
        likeDislikeManager = LikeDislikeManager(this)
        handleIntent(intent, savedInstanceState)
    }

    fun setupPlaylist() : GenericListAdapter? {
        Logger.logD("ExpandedRepository : setup playlist")
        // The screen sets up the list before the mini player page sets the player type.
        return FullPlayerUtils.getInstance().setupList(_context, this,
            if (isVideoPlayer) MiniPlayerView.PlayerType.VIDEOPLAYER else _playerTypeLiveData.value)
    }

    /**
     * Reads the video extras, shows title and summary on both mini players, and returns them keyed
     * by number for the screen; a missing landscape extra means false.
     */
    @SuppressLint("UseSparseArrays")
    fun setupVideoPlayer(): Map<Int, Any> {
        Logger.logD("ExpandedRepository : setup video player")
        SollavoDataStore.getInstance()?.getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
        val allowLand = intent.getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)

        val title = intent.getStringExtra(TITLE_KEY)
        val summary = intent.getStringExtra(SUMMARY_KEY)

        player.setPlayed(title, summary)
        topPlayer.setPlayed(title, summary)

        Logger.logD("ExpandedRepository: Set player params: title = $title and subtitle = summary")
        val result = hashMapOf<Int, Any>()
        // Keys: 0 allows landscape, 1 title, 2 summary (empty when missing).
        result[0] = allowLand
        result[1] = title ?: ""
        result[2] = summary ?: ""
        return result
    }

    /**
     * The description takes precedence over the summary: a description of "  " with a summary of
     * "News" gives false, and only a null description lets the summary decide.
     */
    fun shouldAttachDescription(): Boolean {
        val shouldAttach = if (_mShow.value != null) {
            _mShow.value?.let {
                val text : String? = if (it.description != null) {
                    it.description.trim().toString()
                } else {
                    it.summary?.trim()?.toString()
                }
                text.isNullOrEmpty().not()
            } ?:  false
        } else {
            false
        }
        Logger.logD("ExpandedRepository: Should Attach description to player: $shouldAttach")
        return shouldAttach
    }

    /**
     * Returns the same LiveData as shouldFinish.
     */
    fun shouldFinishActivity(): LiveData<Boolean> = shouldFinish

    override fun showToast(message: String?) {
        _toastLiveData.value = message
    }

    /**
     * Saves the position and finished flag, then pauses; the player is not released here.
     */
    fun stopVideo() {
        try {
            if (mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl,
                    mYouTubePlayer!!.currentTimeMillis, mYouTubePlayer!!.durationMillis)
                PreferenceSettings.getInstance().setShowFinished(videoUrl,
                    mYouTubePlayer?.currentTimeMillis == mYouTubePlayer?.durationMillis)
                mYouTubePlayer?.pause()
                Logger.logD("ExpandedRepository : YouTube player. Stop video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True only after setPlayerType has chosen the video type.
     */
    fun videoPlayer(): Boolean {
        return _playerTypeLiveData.value == MiniPlayerView.PlayerType.VIDEOPLAYER
    }

    companion object {
        private const val TAG = "ExpandedRepository"

        const val SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.expanded.SHOW_MENU_BUTTON_KEY"

        const val URL_KEY = "com.sollavo.activities.expanded.WEB_URL_KEY"
        const val TITLE_KEY = "com.sollavo.activities.expanded.WEB_TITLE_KEY"
        const val SUMMARY_KEY = "com.sollavo.activities.expanded.WEB_SUMMARY_KEY"
        const val ALLOW_LANDSCAPE_KEY = "com.sollavo.activities.expanded.ALLOW_LANDSCAPE_KEY"

        /**
         * Builds the Intent that handleIntent reads for a video post: a non-empty url makes
         * isVideoPlayer true, and AS_HOME_KEY false clears reallyUseFull. Title and summary are
         * left out when null, so setupVideoPlayer returns empty strings for them.
         */
        @JvmStatic
        fun getVideoIntent(context: Activity, url: String, title: String?, summary: String?,
                           allowsLandscape: Boolean, showMenuButton: Boolean,
                           enableBanners: Boolean): Intent {
            return Intent(context, ExpandedPlayerActivity::class.java).apply {
                putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape)
                putExtra(URL_KEY, url)
                putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton)
                putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false)
                if (title != null) {
                    putExtra(TITLE_KEY, title)
                }
                if (summary != null) {
                    putExtra(SUMMARY_KEY, summary)
                }
                putExtra(WebActivity.ENABLE_BANNERS_KEY, enableBanners)
            }
        }
    }

    /**
     * play and openSCLink are called from the normal play path; the other four come from
     * onPlayHandler's handling of a preroll response.
     */
    interface ExpandedRepositoryListener {
        fun play(show: ShowModel?, isFromDeepLink: Boolean, preroll: PrerollModel?)
        fun openSCLink(url: String?)
        fun onPlayNow(preroll: PrerollModel?)
        fun onCreatePrerollIntent(imageUrl: String?, clickUrl: String?, duration: Int)
        fun onCreatePrerollDialog(duration: Int, iFrameUrl: String?)
        fun onPlayShow()
    }
}
