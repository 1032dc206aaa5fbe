package com.sollavo.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time helpers for shows and the player.
 */
public class DateHelper {

    /**
     * Where a show stands in time: aired, airing now or still to come.
     */
    public enum Tense {
        PAST, ONGOING, FUTURE
    }

    private static final String PLAYER_TIME_FORMAT = "dd/MM/yyyy HH:mm";

    private DateHelper() {}

    /**
     * The date and time of a post as the player shows it, e.g. "18/12/2026 09:30".
     */
    public static String getPlayerTime(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(PLAYER_TIME_FORMAT, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * A duration as "m:ss", or "h:mm:ss" from one hour on. 754000 ms gives "12:34".
     */
    public static String formatMillisToString(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
