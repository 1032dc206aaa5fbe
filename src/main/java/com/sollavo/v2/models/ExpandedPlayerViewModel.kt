/*
 * Each action method forwards to the repository. When the repository returns a value, the method
 * writes it into one of the private MutableLiveData fields, which the public getters expose
 * read-only. Repository callbacks arrive through the listener overrides, and these go through
 * publish so they can come from any thread. Favourite state, reminder state, download progress and
 * playlist adapter change only when their matching method is called, so the activity must call
 * those methods to refresh them.
 */
package com.sollavo.v2.models

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PlayingSongsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.fragments.PlayerYouTubeFrag
import com.sollavo.v2.presenters.ExpandedPlayerRepository
import com.sollavo.v2.presenters.ExpandedPlayerRepository.PlayerActions
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.MiniPlayerView

/**
 * Thin layer over ExpandedPlayerRepository for ExpandedPlayerActivity. It is the repository's
 * listener, so the repository's play and preroll decisions reach the activity through LiveData.
 * Results the repository returns synchronously are pushed into this class's own LiveData; the
 * LiveData the repository keeps itself are exposed straight from it.
 */
class ExpandedPlayerViewModel(private val repository: ExpandedPlayerRepository) :
    ExpandedPlayerRepository.ExpandedRepositoryListener {

    /**
     * Fields written by the plain methods below are set through value, which LiveData allows only
     * on the main thread, so those methods must be called there.
     */
    private val _songLiveData = MutableLiveData<SongModel?>()
    private val _pageRefreshLiveData = MutableLiveData<Model?>()
    private val _homePlayerLiveData = MutableLiveData<Boolean>()
    private val _favoriteVisibilityLiveData = MutableLiveData<Boolean>()
    private val _favoriteStationLiveData = MutableLiveData<Pair<Boolean, Int>>()
    /**
     * Holds whatever setupVideoPlayer returns, unchanged.
     */
    private val _videoPlayerLiveData = MutableLiveData<Map<Int, Any>>()
    private val _downloadLiveData = MutableLiveData<Int>()
    private val _playNowLiveData = MutableLiveData<Pair<Boolean, PrerollModel?>>()
    private val _playShowLiveData = MutableLiveData<Boolean>()
    /**
     * Keys "image", "click" and "time"; a null URL is stored as "" because this map's values are
     * non-null.
     */
    private val _prerollIntentLiveData = MutableLiveData<Map<String, Any>>()
    /**
     * Keys "frameUrl" and "time", with a null URL stored as "" as for the intent map.
     */
    private val _prerollDialogLiveData = MutableLiveData<Map<String, Any>>()
    private val _soundCloudLiveData = MutableLiveData<String?>()
    /**
     * Values are nullable because the show and preroll handed to play may be null; keys are
     * "show", "isDeepLink" and "preroll".
     */
    private val _onPlayLiveData = MutableLiveData<Map<String, Any?>>()
    private val _startLiveData = MutableLiveData<Boolean>()
    private val _genericLiveData = MutableLiveData<GenericListAdapter?>()
    private val _reminderLiveData = MutableLiveData<Boolean>()

    /**
     * Read from the repository's own LiveData, so its updates come from there and not from this
     * class.
     */
    val showContentLiveData: LiveData<ShowModel?> get() = repository.mShow
    val songLiveData: LiveData<SongModel?> get() = _songLiveData
    val pageRefreshLiveData: LiveData<Model?> get() = _pageRefreshLiveData
    val homePlayerLiveData: LiveData<Boolean> get() = _homePlayerLiveData
    val favoriteVisibilityLiveData: LiveData<Boolean> get() = _favoriteVisibilityLiveData
    /** (station is a favourite now, icon of the favourites button). */
    val favoriteStationLiveData: LiveData<Pair<Boolean, Int>> get() = _favoriteStationLiveData
    val videoPlayerLiveData: LiveData<Map<Int, Any>> get() = _videoPlayerLiveData
    /** Download progress of the shown show in percent. */
    val downloadLiveData: LiveData<Int> get() = _downloadLiveData
    val playNowLiveData: LiveData<Pair<Boolean, PrerollModel?>> get() = _playNowLiveData
    val playShowLiveData: LiveData<Boolean> get() = _playShowLiveData
    val prerollIntentLiveData: LiveData<Map<String, Any>> get() = _prerollIntentLiveData
    val prerollDialogLiveData: LiveData<Map<String, Any>> get() = _prerollDialogLiveData
    val soundCloudLiveData: LiveData<String?> get() = _soundCloudLiveData
    val onPlayLiveData: LiveData<Map<String, Any?>> get() = _onPlayLiveData
    val startLiveData: LiveData<Boolean> get() = _startLiveData
    val genericLiveData: LiveData<GenericListAdapter?> get() = _genericLiveData
    /**
     * Also the repository's own LiveData; handleDownloadStateChanged does not write it.
     */
    val downloadStateLiveData: LiveData<Int> get() = repository.previousDownloadState
    /** Whether the shown show has a reminder; answers each tap on the reminder action. */
    val reminderLiveData: LiveData<Boolean> get() = _reminderLiveData

    /**
     * These getters ask the repository again on every read; nothing is cached here.
     */
    val isVideoPlayer: Boolean get() = repository.videoPlayer()
    val showAddDate: String? get() = repository.postTime
    val duration: String get() = repository.getDuration()
    val tip: String get() = repository.getTip()
    val downloadErrorMessage: String? get() = repository.downloadErrorMessage
    val isShowDownloading: Boolean get() = repository.isShowDownloading()
    val downloadDialogTitle: String get() = repository.getDownloadDialogTitle()
    val downloadDialogMessage: String get() = repository.getDownloadDialogMessage()
    val downloadDialogPositive: String get() = repository.getDownloadDialogPositive()
    val downloadDialogNegative: String get() = repository.getDownloadDialogNegative()
    val webViewRedirectString: String get() = repository.getWebViewRedirectString()
    val videoUrl: Pair<String?, String?> get() = repository.getVideoUrl()
    val youtubePlayer: PlayerYouTubeFrag get() = repository.getYoutubePlayer()

    /**
     * The listener is set first: setup may already decide to play (autoplay, preroll).
     */
    fun setup(intent: Intent, savedInstance: Bundle?) {
        repository.listener = this
        repository.setup(intent, savedInstance)
    }

    /**
     * Plain configuration the repository reads later; none of these setters publish anything.
     */
    fun setIsOndemandOnly(value: Boolean) {
        repository.isOnDemandOnly = value
    }

    fun setLastPlayedShow(show: ShowModel?) {
        repository.lastPlayedShow = show
    }

    fun attachDownloadManager(downloadManager: ShowsDownloadManager) {
        repository.downloadManager = downloadManager
    }

    fun setPageSourceValue(value: String) {
        repository.pageSourceValue = value
    }

    fun bottomSheetExists(): Boolean = repository.bottomSheetAvailable()

    fun shouldAttachDescription(): Boolean = repository.shouldAttachDescription()

    fun checkFullPlayerHome() {
        // Publishes the same value that isFullPlayerHome returns synchronously.
        _homePlayerLiveData.value = repository.isFullPlayerAsHome
    }

    fun isFullPlayerHome(): Boolean = repository.isFullPlayerAsHome

    fun checkGCM() {
        repository.checkGCM()
    }

    fun requestFavoritesButtonVisibility() {
        // The button is shown exactly when the repository offers the FAVORITES_STATIONS action.
        _favoriteVisibilityLiveData.value = repository.isActionAvailable(PlayerActions.FAVORITES_STATIONS)
    }

    fun checkStationInFavorites() {
        // The check and the click both end in postFavoriteState, so the button shows the
        // repository's answer rather than a local toggle.
        postFavoriteState(repository.checkStationInFavorites())
    }

    fun onFavoritesActionClick() {
        postFavoriteState(repository.onFavoritesActionClick())
    }

    private fun postFavoriteState(inFavorites: Boolean) {
        // For example, a click that returns true posts (true, btn_star_big_on); false posts the
        // "off" star.
        val icon = if (inFavorites) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        _favoriteStationLiveData.value = inFavorites to icon
    }

    fun checkPlayerType(): LiveData<MiniPlayerView.PlayerType> = repository.playerType

    fun manageVideoPlayer() {
        _videoPlayerLiveData.value = repository.setupVideoPlayer()
    }

    fun attachYouTubePlayer(player: YouTubePlayer?, wasRestored: Boolean) {
        repository.mYouTubePlayer = player
        // The player is stored before configuring so configureYouTubePlayer works on it; a null
        // player is passed on as is.
        repository.configureYouTubePlayer(wasRestored)
    }

    fun onStart() {
        // Only onStart returns a result to publish; the other lifecycle calls just forward.
        _startLiveData.value = repository.onStart()
    }

    fun onStop() {
        repository.onStop()
    }

    fun onPause() {
        repository.onPause()
    }

    fun onResume() {
        repository.onResume()
    }

    fun setupPlaylist() {
        // The adapter built by the repository is published as is; observers may get null.
        _genericLiveData.value = repository.setupPlaylist()
    }

    fun checkIsPlayable(): LiveData<Boolean> = repository.playableLiveData

    fun shouldFinishLiveData(): LiveData<Boolean> = repository.shouldFinishActivity()

    fun postClickLiveData(): LiveData<Pair<ShowModel, Boolean>> = repository.postClick

    fun podcastResultLiveData(): LiveData<String?> = repository.podcastResult

    fun toastLiveData(): LiveData<String?> = repository.toast

    fun likeStateLiveData(): LiveData<Pair<Rating, Int>> = repository.likeStatus

    fun menuLiveData(): LiveData<Menu?> = repository.menu

    fun addReminder(): Boolean = repository.addReminder()

    fun reminderAdded() {
        repository.reminderAdded()
    }

    fun removeReminder() {
        repository.removeReminder()
    }

    fun onReminderActionClick() {
        // Each tap publishes the repository's answer, even when it equals the previous value.
        _reminderLiveData.value = repository.onReminderActionClick()
    }

    fun handleDownloadStateChanged(intent: Intent) {
        repository.handleDownloadStateChanged(intent)
        // Read after the repository has handled the intent, so the posted percent reflects this
        // broadcast.
        _downloadLiveData.value = repository.percentProgress
    }

    /**
     * Java and other callers that omit the argument pass false.
     */
    fun onDownloadActionClick(isRemoved: Boolean = false) {
        repository.onDownloadActionClick(isRemoved)
    }

    fun onContactUsActionClick() {
        repository.onContactUsActionClick()
    }

    fun onShareActionClick() {
        repository.onShareActionClick()
    }

    fun onLikeActionClick() {
        repository.onLikeActionClick()
    }

    fun onDislikeActionClick() {
        repository.onDislikeActionClick()
    }

    fun onMoreActionClick() {
        repository.onMoreActionClick()
    }

    fun handleShowOnExit() {
        repository.handleShowOnExit()
    }

    /**
     * The repository's commands, plus the voice speed change wherever the speed action is offered
     * (recorded shows).
     */
    fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean =
        repository.isCommandAvailable(command) ||
                (command == SpeechToTextUtil.Command.SPEED && repository.isActionAvailable(PlayerActions.SPEED))

    fun playingVideo(): Boolean = repository.playingVideo()

    /**
     * A song update reaches the screen only where the repository shows songs: a playable live
     * player.
     */
    fun onModelFetched(notificationName: String?, model: Any?) {
        // The repository sees every notification first, whether or not a song is published here.
        repository.onModelFetched(notificationName, model)
        if (notificationName == SollavoDataStore.PLAYING_SONGS_NOTIFICATION && model is PlayingSongsModel &&
            repository.isPlayable.value == true &&
            repository.playerType.value == MiniPlayerView.PlayerType.LIVEPLAYER) {
            _songLiveData.value = model.currentSong
        }
    }

    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        _pageRefreshLiveData.value = repository.refreshPage(show, song, isLive)
    }

    fun onBackwardTapped() {
        repository.onBackwardTapped()
    }

    fun onBackwardTapped30() {
        repository.onBackwardTapped30()
    }

    fun onForwardTapped() {
        repository.onForwardTapped()
    }

    fun onForwardTapped30() {
        repository.onForwardTapped30()
    }

    /**
     * The one-argument form is for the YouTube callbacks; updateMiniPlayerUI passes false because
     * the base already updated the mini player.
     */
    fun setPlayerState(state: PlaybackService.PlaybackState, updateMiniPlayer: Boolean = true) {
        // The default of true updates the mini player too.
        repository.setPlayerState(state, updateMiniPlayer)
    }

    fun setCurrentPlayer(miniPlayer: MiniPlayerView, topPlayer: MiniPlayerView, state: PlaybackService.PlaybackState) {
        // Both player views and the current state go to the repository in one call.
        repository.setMiniPlayer(miniPlayer, topPlayer, state)
    }

    fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        repository.onError(errorReason)
    }

    fun pauseVideo() {
        repository.pauseVideo()
    }

    fun playVideo() {
        repository.playVideo()
    }

    fun stopVideo() {
        repository.stopVideo()
    }

    /**
     * The bundle is built entirely by the repository.
     */
    fun saveInstance(): Bundle = repository.saveInstance()

    // ExpandedRepositoryListener. Backend answers arrive on the main looper; anything else is
    // posted there.

    override fun play(show: ShowModel?, isFromDeepLink: Boolean, preroll: PrerollModel?) {
        // publish is used because this callback may arrive off the main thread.
        publish(_onPlayLiveData, mapOf("show" to show, "isDeepLink" to isFromDeepLink, "preroll" to preroll))
    }

    override fun openSCLink(url: String?) {
        publish(_soundCloudLiveData, url)
    }

    override fun onPlayNow(preroll: PrerollModel?) {
        publish(_playNowLiveData, true to preroll)
    }

    override fun onCreatePrerollIntent(imageUrl: String?, clickUrl: String?, duration: Int) {
        // The duration is boxed into the map as an Int under "time".
        publish(_prerollIntentLiveData, mapOf<String, Any>("image" to (imageUrl ?: ""), "click" to (clickUrl ?: ""), "time" to duration))
    }

    override fun onCreatePrerollDialog(duration: Int, iFrameUrl: String?) {
        publish(_prerollDialogLiveData, mapOf<String, Any>("frameUrl" to (iFrameUrl ?: ""), "time" to duration))
    }

    override fun onPlayShow() {
        publish(_playShowLiveData, true)
    }

    private fun <T> publish(liveData: MutableLiveData<T>, value: T) {
        // On the main thread the value is delivered at once; elsewhere postValue hands it to the
        // main thread, and if several posts arrive before delivery, observers see only the last
        // one.
        if (Looper.myLooper() == Looper.getMainLooper()) liveData.value = value else liveData.postValue(value)
    }

    companion object {
        /**
         * JvmStatic lets Java call getVideoIntent on the class without going through Companion.
         */
        @JvmStatic
        fun getVideoIntent(context: Activity, url: String, title: String?, summary: String?,
                           allowsLandscape: Boolean, showMenuButton: Boolean, enableBanners: Boolean): Intent {
            return ExpandedPlayerRepository.getVideoIntent(context, url, title, summary, allowsLandscape,
                showMenuButton, enableBanners)
        }
    }
}
