package com.sollavo.core.clients;

import com.sollavo.core.models.StationModel;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * The build's configuration: which applet this is and which station it plays.
 */
public class AppConfigDataStore {

    /** The station of this build; the backend's data file holds station "1". */
    public static final String DEFAULT_STATION_ID = "1";
    /** This build's applet (the "wls_1558534055" of its application id). */
    public static final String APPLET_ID = "wls_1558534055";
    private static final String GALATZ_APPLET_ID = "GALATZ";

    private static AppConfigDataStore instance;

    private AppConfigDataStore() {}

    public static AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    /**
     * The chosen station, kept in the preferences; DEFAULT_STATION_ID until another was chosen.
     */
    public String getStationId() {
        return PreferenceSettings.getInstance().getStationId(DEFAULT_STATION_ID);
    }

    public void setStationId(String stationId) {
        PreferenceSettings.getInstance().setStationId(stationId);
    }

    public String getAppletID() {
        return APPLET_ID;
    }

    public boolean isGalatzApp() {
        return GALATZ_APPLET_ID.equals(getAppletID());
    }

    /**
     * True: this build is the full Sollavo radio app, which can switch stations (push deep links
     * name a station) and keeps favourite stations.
     */
    public boolean isFullSollavoRadioApp() {
        return true;
    }

    /**
     * The logo of the current station, from the loaded client features; null before they loaded.
     */
    public String getStationLogoUrl() {
        StationModel station = SollavoDataStore.getInstance().getStationModel();
        return station != null ? station.getLogoUrl() : null;
    }
}
