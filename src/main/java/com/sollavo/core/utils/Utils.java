package com.sollavo.core.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Device information sent with backend requests.
 */
public class Utils {

    /**
     * The mobile network's country code and network code; empty strings when there is none.
     */
    public static class TelephonyInfo {
        public String networkMCC = "";
        public String networkMNC = "";
    }

    private Utils() {}

    /**
     * Splits the network operator ("MCC" + "MNC", e.g. "310260") of the current network.
     */
    public static TelephonyInfo getTelephonyInfo() {
        TelephonyInfo info = new TelephonyInfo();
        TelephonyManager telephonyManager = (TelephonyManager) SollavoApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
        if (operator != null && operator.length() > 3) {
            info.networkMCC = operator.substring(0, 3);
            info.networkMNC = operator.substring(3);
        }
        return info;
    }

    /**
     * The newest last known location of the enabled providers; a location at 0,0 when none is
     * known or location access is not granted.
     */
    public static Location getCurrentLocation() {
        Location best = null;
        LocationManager locationManager = (LocationManager) SollavoApplication.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    Logger.logD("Utils: no location permission for " + provider);
                }
            }
        }
        if (best == null) {
            best = new Location("");
            best.setLatitude(0);
            best.setLongitude(0);
        }
        return best;
    }
}
