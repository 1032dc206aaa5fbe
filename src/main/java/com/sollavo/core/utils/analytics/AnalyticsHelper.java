package com.sollavo.core.utils.analytics;

import com.sollavo.core.utils.Logger;

/**
 * Analytics events of the app. There is no analytics service here, so every event is written to
 * the app's log with its name and parameters.
 */
public class AnalyticsHelper {

    private AnalyticsHelper() {}

    private static void logEvent(String event, String params) {
        Logger.logD("Analytics: " + event + (params != null ? " " + params : ""));
    }

    public static void pushReceived() {
        logEvent("push_received", null);
    }

    public static void reminderStateAction(String showName, boolean added) {
        logEvent("reminder_state", "show=" + showName + " added=" + added);
    }

    public static void fullPlayerActionClick(String action) {
        logEvent("full_player_action_click", "action=" + action);
    }

    public static void fullPlayerSpeedChanged(String speed) {
        logEvent("full_player_speed_changed", "speed=" + speed);
    }

    public static void fullPlayerBottomSheetOpened() {
        logEvent("full_player_bottom_sheet_opened", null);
    }

    public static void subscribeButtonClick() {
        logEvent("subscribe_button_click", null);
    }
}
