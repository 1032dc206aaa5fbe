package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.requests.PlayLogRequest;
import com.sollavo.core.utils.Logger;

/**
 * Reports the user's playback actions to the backend.
 */
public class ServerLogHelper {

    public enum PlayAction {
        ACTION_PLAY, ACTION_PAUSE, ACTION_RESUME, ACTION_STOP
    }

    private static ServerLogHelper instance;

    private ServerLogHelper() {}

    /**
     * The context is not needed (it may be null): the log goes through the backend client.
     */
    public static ServerLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServerLogHelper();
        }
        return instance;
    }

    /**
     * Sends one playback log: the action (its constant name, e.g. "ACTION_PLAY"), the stream URL,
     * the show's name and whether the stream is continuous (live and endless).
     */
    public void sendPlayableLog(PlayAction action, String url, String showName, boolean isContinuous) {
        Logger.logD("ServerLogHelper: " + action + " " + url + " (" + showName + ") continuous=" + isContinuous);
        new PlayLogRequest(action.name(), url, showName, isContinuous).send();
    }
}
