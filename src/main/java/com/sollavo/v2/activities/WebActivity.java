/*
 * Shows one web page in a WebView, taking its URL, title and options from intent extras that
 * getWebActivityIntent puts in. onCreate first applies the orientation lock, then sets up the
 * toolbar with an up arrow. It then turns on JavaScript and DOM storage and either restores the
 * saved WebView state or loads the URL. onSaveInstanceState stores that state, so a recreated
 * screen keeps its page and history. The options menu can hand the current page to another app,
 * and Back walks the WebView history before leaving the screen.
 */
package com.sollavo.v2.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;

/**
 * Shows a web page in a WebView, e.g. a video the YouTube player could not play. Links open in
 * the same view and Back walks its history before closing the screen.
 */
public class WebActivity extends AppCompatActivity {
    private static final String TAG = "WebActivity";

    /**
     * Extra keys that onCreate and onCreateOptionsMenu read back; building the intent through
     * getWebActivityIntent sets all of them.
     */
    public static final String URL_KEY = "com.sollavo.activities.web.URL_KEY";
    public static final String TITLE_KEY = "com.sollavo.activities.web.TITLE_KEY";
    public static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.activities.web.ALLOW_LANDSCAPE_KEY";
    public static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.web.SHOW_MENU_BUTTON_KEY";
    public static final String ENABLE_BANNERS_KEY = "KissBaseActivity.Enable_Banners_Key";

    /**
     * Item id of the optional "open in browser" entry. onOptionsItemSelected tells it apart from
     * android.R.id.home, which comes from the toolbar's up arrow.
     */
    private static final int OPEN_IN_BROWSER_ID = 1;

    private WebView webView;

    /**
     * allowsLandscape false locks the screen to portrait; showMenuButton adds "open in browser";
     * enableBanners travels as the base activities' banner flag (this screen shows no ads).
     */
    public static Intent getWebActivityIntent(Context context, String url, String title, boolean allowsLandscape,
                                              boolean showMenuButton, boolean enableBanners) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        intent.putExtra(ENABLE_BANNERS_KEY, enableBanners);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, so an intent without ALLOW_LANDSCAPE_KEY gets the
        // portrait lock.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_web);

        Toolbar toolbar = findViewById(R.id.web_toolbar);
        setSupportActionBar(toolbar);
        // Guarded because getSupportActionBar may return null. The up arrow enabled here reaches
        // onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra(TITLE_KEY));
        }

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing each
        // link to another app.
        webView.setWebViewClient(new WebViewClient());
        // restoreState returns null when the bundle holds no usable WebView state. The intent URL
        // is loaded only then or on a first start, so a recreated screen shows the page the user
        // had reached, not the start page.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            String url = getIntent().getStringExtra(URL_KEY);
            Logger.logD(TAG + ": load " + url);
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; without it a recreation would reload the start URL
        // and lose the back history.
        webView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The entry is added only when the extra asks for it; a missing extra means no menu item.
        if (getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false)) {
            menu.add(Menu.NONE, OPEN_IN_BROWSER_ID, Menu.NONE,
                    LocaleUtils.getInstance().getString(R.string.web_open_in_browser));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == OPEN_IN_BROWSER_ID) {
            // Uses the WebView's current URL, so the page the user navigated to is opened, which
            // may differ from the URL the screen was started with.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first steps to the previous page in the WebView's history; only when there is none
        // does the default handling close the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
