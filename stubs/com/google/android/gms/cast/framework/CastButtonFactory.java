/*
 * Stand-in for the Google Cast framework (com.google.android.gms:play-services-cast-framework).
 * Version 18.1.0 is served, but it pulls in about a dozen more AARs (play-services-cast, mediarouter,
 * media, three datatransport parts, ...) for one call, and there are no Cast devices here.
 * setUpMediaRouteButton only hands back the menu item; no route is ever offered.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }
}
