package com.sollavo.v2.utils;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent-search suggestions provider that stores query strings only.
 */
public class RecentQueriesProvider extends SearchRecentSuggestionsProvider {
    /**
     * Any ".debug" in the authority is stripped, so the authority stays the same across build
     * variants.
     */
    public final static String AUTHORITY = "com.bralevio.wls_1558534055.rc".replace(".debug", "")
            + ".RecentQueriesProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public RecentQueriesProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
