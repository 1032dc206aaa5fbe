/*
 * Reads the page-level switches and the page list from the features JSON. Every value falls back
 * to a default when its key is missing.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * Page-level features: the pages and the home layout settings.
 */
public class PageFeatureModel extends Model {

    private final boolean pushEnabled;
    private final boolean personalizedMode;
    private final int numOfColumns;
    private final boolean useTileMargin;
    private final boolean extraAdAvailable;
    private final PagesModel pagesModel;

    public PageFeatureModel(JSONObject json) {
        super(json);
        // Missing keys default as follows: pushEnabled true, numOfColumns 2 and useTileMargin
        // true. The two switches read without a default are false when their keys are missing.
        pushEnabled = json.optBoolean("pushEnabled", true);
        personalizedMode = json.optBoolean("personalizedMode");
        numOfColumns = json.optInt("numOfColumns", 2);
        useTileMargin = json.optBoolean("useTileMargin", true);
        extraAdAvailable = json.optBoolean("extraAdAvailable");
        // A missing "pages" key gives an empty PagesModel, so getPagesModel never returns null.
        pagesModel = new PagesModel(optArray(json, "pages"));
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /** Personalized mode: the user must be registered before subscribing or restoring. */
    public boolean isPersonalizedMode() {
        return personalizedMode;
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }

    public boolean getUseTileMargin() {
        return useTileMargin;
    }

    public boolean isExtraAdAvailable() {
        return extraAdAvailable;
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }
}
