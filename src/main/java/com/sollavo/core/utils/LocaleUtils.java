package com.sollavo.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

/**
 * The app's strings in the app's current locale, read from its resources.
 */
public class LocaleUtils {

    private static LocaleUtils instance;

    private LocaleUtils() {}

    public static LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    private Resources getResources() {
        return SollavoApplication.getAppContext().getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * The string resource with this name; a key that names no string resource is returned as is.
     */
    public String getString(String key) {
        if (key == null || key.isEmpty()) {
            return key;
        }
        Context context = SollavoApplication.getAppContext();
        int resId = getResources().getIdentifier(key, "string", context.getPackageName());
        if (resId == 0) {
            String rClass = com.bralevio.v2.rc.R.class.getName();
            resId = getResources().getIdentifier(key, "string", rClass.substring(0, rClass.lastIndexOf('.')));
        }
        return resId != 0 ? getResources().getString(resId) : key;
    }

    public boolean isRtlLocale() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
