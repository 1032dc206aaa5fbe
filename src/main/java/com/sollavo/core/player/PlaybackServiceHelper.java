/*
 * Drives the playback service from anywhere in the app without holding a reference to it. Each
 * command builds an Intent with an action string and extras, then starts the service with it, as a
 * foreground service on Android O and later and as a plain service before that. Status queries
 * read the running service instance directly and fall back to INITIAL, 0 or false when none
 * exists. Before most commands, an event naming the show held in PlaybackDataStore is sent through
 * ServerLogHelper. The static lastAction string, shared by all methods, records the last command
 * issued so that a resume after a play is skipped and a new play stops the earlier stream first.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;

import java.util.EnumSet;

public class PlaybackServiceHelper {
    /**
     * Action string of the last command issued, null until the first one or a setLastAction(null).
     * It is set when the command is posted, not when the service acts on it, so it can differ from
     * the real player state.
     */
    private static @Nullable String lastAction;
    /**
     * Wall-clock milliseconds of the latest play, prepare, next or previous request; 0 until one
     * is made.
     */
    private static long startPlayingTime;

    public static long getStartPlayingTime() {
        return startPlayingTime;
    }

    /**
     * Returns INITIAL when no service instance exists, so callers never receive null.
     */
    public static @NonNull PlaybackService.PlaybackState getPlaybackState() {
        PlaybackService.PlaybackState state = PlaybackService.PlaybackState.INITIAL;
        @Nullable PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            state = playbackService.getPlaybackState();
        }
        return state;
    }

    public static int getPosition() {
        @Nullable PlaybackService playbackService = PlaybackService.getInstance();
        return playbackService != null ? playbackService.getPosition() : 0;
    }

    public static int getDuration() {
        @Nullable PlaybackService playbackService = PlaybackService.getInstance();
        return playbackService != null ? playbackService.getDuration() : 0;
    }

    public static boolean isPlaying() {
        return getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
    }

    public static boolean isBuffering() {
        return getPlaybackState() == PlaybackService.PlaybackState.LOADING;
    }

    /**
     * True only for PAUSED, INITIAL or ERROR; the isPlaying and isBuffering checks read the state
     * again instead of reusing the value read here.
     */
    public static boolean isIdle() {
        PlaybackService.PlaybackState state = getPlaybackState();
        return EnumSet.of(PlaybackService.PlaybackState.PAUSED,
                PlaybackService.PlaybackState.INITIAL,
                PlaybackService.PlaybackState.ERROR)
                .contains(state) && !PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isBuffering();
    }

    /**
     * A resume right after a play command does nothing at all. Otherwise it logs ACTION_RESUME and
     * records RESUME, but the Intent is posted only when the service reports PAUSED; from any
     * other state, including no service, nothing is sent yet lastAction still becomes RESUME.
     */
    public static void resume(Context context) {
        context = context != null ? context : SollavoApplication.getAppContext();
        if (lastAction != null && lastAction.equals("com.sollavo.core.player.action.PLAY")) {
            return;
        }

        // Logging failures are caught and printed so they do not prevent the playback command that
        // follows.
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlayableLog(
                        ServerLogHelper.PlayAction.ACTION_RESUME,
                        show.getStreamUrl(),
                        show.getName(), show.isLive() && show.isEndless()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        lastAction = "com.sollavo.core.player.action.RESUME";

        if (getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            Intent resumeIntent = new Intent(context, PlaybackService.class);
            resumeIntent.setAction("com.sollavo.core.player.action.RESUME");
            startService(context, resumeIntent);
        }
    }

    /**
     * Stores the station's current show before calling play so the ACTION_PLAY log carries its
     * name; with no current show the stored show becomes null and nothing plays. The stream is
     * flagged continuous and the preroll's audio URL is passed as the preroll.
     */
    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context, @NonNull PrerollModel preroll) {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        PlaybackDataStore.getInstance().setPlayedShow(show);

        if (show != null) {
            play(context, show.getStreamUrl(), preroll.getAudioUrl(), true, null);
        }
    }

    /**
     * Logs the given action, then swaps the stream and preroll URLs on the running service
     * directly, with no Intent and without touching lastAction or the stored show; with no service
     * only the log is sent.
     */
    public static void changePlayedShow(Context context, ServerLogHelper.PlayAction action, ShowModel show) {
        try {
            ServerLogHelper.getInstance(context).sendPlayableLog(
                    action,
                    show.getStreamUrl(),
                    show.getName(), show.isLive() && show.isEndless());
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            service.changePlayedParams(show.getStreamUrl(), show.getPrerollUrl(), false);
        }
    }

    public static boolean isPlayingPreroll() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null && service.isPlayingPreroll();
    }

    /**
     * Like the preroll overload, setPlayedShow runs before play(), so play's log entry names this
     * show.
     */
    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context) {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        PlaybackDataStore.getInstance().setPlayedShow(show);
        if (show != null) {
            play(context, show.getStreamUrl(), null, true, null);
        }
    }

    /**
     * Posting to the main looper lets callers on any thread return before the service gets the
     * Intent; posts run in order, so the STOP that play() may post is delivered before its PLAY. A
     * null context drops the Intent.
     */
    private static void startService(final @Nullable Context context,
                                     final @NonNull Intent i) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (context != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                    Logger.logD("PlaybackServiceHelper: Start foreground service");
                } else {
                    context.startService(i);
                    Logger.logD("PlaybackServiceHelper: Start service");
                }
            }
        });
    }

    /**
     * cleanPlayedShow defaults to true here and isStationSwitch to false in the overload below.
     */
    public static void stop(Context context) {
        stop(context, true);
    }

    public static void stop(Context context, boolean cleanPlayedShow) {
        stop(context, cleanPlayedShow, false);
    }

    /**
     * The stored show is cleared only when cleanPlayedShow is true and the client is not
     * on-demand-only; if reading the client features throws, the flag stays false and the show is
     * cleared. Any failure outside the inner try blocks falls back to calling stopSelf on the
     * running service.
     */
    public static void stop(Context context, boolean cleanPlayedShow, boolean isStationSwitch) {
        try {
            context = context != null ? context : SollavoApplication.getAppContext();
            try {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                    ServerLogHelper.getInstance(context).sendPlayableLog(
                            ServerLogHelper.PlayAction.ACTION_STOP,
                            show.getStreamUrl(),
                            show.getName(), show.isLive() && show.isEndless()
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastAction = "com.sollavo.core.player.action.STOP";

            Intent stopIntent = new Intent(context, PlaybackService.class);
            stopIntent.setAction("com.sollavo.core.player.action.STOP");
            stopIntent.putExtra("isStationSwitch", isStationSwitch);
            startService(context, stopIntent);
            if (cleanPlayedShow) {
                boolean isOnDemand = false;
                try {
                    isOnDemand = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isOnDemand) {
                    PlaybackDataStore.getInstance().setPlayedShow(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) {
                service.stopSelf();
            }
        }
    }

    /**
     * This overload flags the stream continuous when the show is merely live, while the overloads
     * taking a source or a PrerollModel require live and endless, and the URL-only ones pass
     * false.
     */
    public static void play(Context context, ShowModel show){
        play(context, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
    }

    public static void prepare(Context context, ShowModel show){
        prepare(context, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
    }

    public static void play(Context context, String streamUrl){
        play(context, streamUrl, null, false, null);
    }

    public static void play(Context context, String streamUrl, PrerollModel preroll){
        play(context, streamUrl, preroll.getAudioUrl(), false, null);
    }

    public static void play(Context context, ShowModel show, PrerollModel preroll){
        boolean continuous = show.isEndless() && show.isLive();
        play(context, show.getStreamUrl(), preroll.getAudioUrl(), continuous, null);
    }

    public static void play(Context context, ShowModel show, PrerollModel preroll, String source){
        boolean continuous = show.isEndless() && show.isLive();
        play(context, show.getStreamUrl(), preroll.getAudioUrl(), continuous, source);
    }

    public static void play(Context context, ShowModel show, String source){
        play(context, show.getStreamUrl(), show.getPrerollUrl(), show.isEndless() && show.isLive(), source);
    }

    /**
     * An earlier play command, or a service that is playing or loading, is stopped first with
     * cleanPlayedShow false, so the stored show survives to name this log entry. The log pairs the
     * new url with the name of whatever show PlaybackDataStore holds; playLive sets it beforehand,
     * so both match.
     */
    private static void play(Context context, String url, String prerollUrl, boolean isContinuous, String source) {
        boolean needStopSong = TextUtils.equals(lastAction, "com.sollavo.core.player.action.PLAY") || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();

        if (needStopSong) {
            stop(context, false);
        }
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlayableLog(
                        ServerLogHelper.PlayAction.ACTION_PLAY,
                        url,
                        show.getName(), isContinuous
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastAction = "com.sollavo.core.player.action.PLAY";

        context = context != null ? context : SollavoApplication.getAppContext();

        Intent playIntent = new Intent(context, PlaybackService.class);
        playIntent.setAction("com.sollavo.core.player.action.PLAY");
        playIntent.putExtra("STREAM_URL_KEY", url);
        // Only a null source is left out; an empty string is still sent, whereas prepare skips
        // empty sources too.
        if(source != null) {
            playIntent.putExtra("SOURCE_KEY", source);
        }
        if (prerollUrl != null) {
            playIntent.putExtra("PREROLL_URL_KEY", prerollUrl);
        }
        playIntent.putExtra("NOTIFICATION_CONTINUOUS_KEY", isContinuous);
        // Taken just before posting, so it marks the request, not the moment audio starts.
        startPlayingTime = System.currentTimeMillis();
        startService(context, playIntent);
    }

    /**
     * Unlike play, stops the previous stream only when the last command was PLAY, not when the
     * service is merely playing or loading. It logs ACTION_PLAY too and sends the same extras
     * under the PREPARE action.
     */
    private static void prepare(Context context, String url, String prerollUrl, boolean isContinuous, String source) {
        boolean needStopSong = lastAction != null && lastAction.equals("com.sollavo.core.player.action.PLAY");

        if (needStopSong) {
            stop(context, false);
        }
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlayableLog(
                        ServerLogHelper.PlayAction.ACTION_PLAY,
                        url,
                        show.getName(), isContinuous
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastAction = "com.sollavo.core.player.action.PREPARE";

        context = context != null ? context : SollavoApplication.getAppContext();

        Intent playIntent = new Intent(context, PlaybackService.class);
        playIntent.setAction("com.sollavo.core.player.action.PREPARE");
        playIntent.putExtra("STREAM_URL_KEY", url);
        if(!TextUtils.isEmpty(source)) {
            playIntent.putExtra("SOURCE_KEY", source);
        }
        if (prerollUrl != null) {
            playIntent.putExtra("PREROLL_URL_KEY", prerollUrl);
        }
        playIntent.putExtra("NOTIFICATION_CONTINUOUS_KEY", isContinuous);
        startPlayingTime = System.currentTimeMillis();
        startService(context, playIntent);
    }

    /**
     * Sets lastAction before logging, and posts PAUSE whatever the current state; recording PAUSE
     * also means a later resume is not skipped.
     */
    public static void pause(Context context) {
        context = context != null ? context : SollavoApplication.getAppContext();
        lastAction = "com.sollavo.core.player.action.PAUSE";
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlayableLog(
                        ServerLogHelper.PlayAction.ACTION_PAUSE,
                        show.getStreamUrl(),
                        show.getName(), show.isLive() && show.isEndless()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent pauseIntent = new Intent(context, PlaybackService.class);
        pauseIntent.setAction("com.sollavo.core.player.action.PAUSE");
        startService(context, pauseIntent);
    }

    /**
     * Records PLAY, so a following resume is skipped and the next play or prepare stops first; no
     * log entry is sent. previousButtonPressed below does the same with the PREVIOUS action.
     */
    @SuppressLint("StringFormatInvalid")
    public static void nextButtonPressed(Context context){
        lastAction = "com.sollavo.core.player.action.PLAY";
        context = context != null ? context : SollavoApplication.getAppContext();
        Intent skipIntent = new Intent(context, PlaybackService.class);
        skipIntent.setAction("com.sollavo.core.player.action.NEXT");
        skipIntent.putExtra("NOTIFICATION_CONTINUOUS_KEY", false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, skipIntent);
    }

    @SuppressLint("StringFormatInvalid")
    public static void previousButtonPressed(Context context){
        lastAction = "com.sollavo.core.player.action.PLAY";
        context = context != null ? context : SollavoApplication.getAppContext();
        Intent skipIntent = new Intent(context, PlaybackService.class);
        skipIntent.setAction("com.sollavo.core.player.action.PREVIOUS");
        skipIntent.putExtra("NOTIFICATION_CONTINUOUS_KEY", false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, skipIntent);
    }

    /**
     * Unlike the other commands, starts the service at once on the calling thread instead of
     * posting to the main looper, with no fallback for a null context; sleepTime is passed through
     * unchanged as the sleepTimerTime extra.
     */
    public static void startSleepTimer(Context context, long sleepTime) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("com.sollavo.core.player.action.SLEEPTIMER_START");
        intent.putExtra("sleepTimerTime", sleepTime);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start foreground service");
        } else {
            context.startService(intent);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start service");
        }
    }

    public static void stopSleepTimer(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("com.sollavo.core.player.action.SLEEPTIMER_STOP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start foreground service");
        } else {
            context.startService(intent);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start service");
        }
    }

    /**
     * Overwriting the last action changes whether the next resume runs and whether the next play
     * or prepare stops first.
     */
    public static void setLastAction(@Nullable String lastAction) {
        PlaybackServiceHelper.lastAction = lastAction;
    }

    public static @Nullable String getLastAction() {
        return lastAction;
    }
}
