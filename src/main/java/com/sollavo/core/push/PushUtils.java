package com.sollavo.core.push;

import android.content.Context;

import com.sollavo.v2.common.PreferenceSettings;

/**
 * Remembers the id of the last push message shown, so that a repeated message is not shown twice.
 */
public class PushUtils {

    private static final String LAST_MESSAGE_ID = "last_push_message_id";

    private PushUtils() {}

    /**
     * The id of the last push shown; "" when none was.
     */
    public static String getLastMessageId(Context context) {
        return context.getSharedPreferences(PreferenceSettings.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(LAST_MESSAGE_ID, "");
    }

    public static void setLastMessageId(Context context, String id) {
        context.getSharedPreferences(PreferenceSettings.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(LAST_MESSAGE_ID, id).apply();
    }
}
