/*
 * Wraps each subclass's content view in a navigation drawer. The drawer lists only those of the
 * client's pages for which getPageIntent can build a screen, and a tapped entry opens that page
 * unless it is the current screen's own entry. The drawer starts locked closed, and screens unlock
 * it through unlockDrawer. Voice commands arrive through SpeechToTextUtil, whose result comes back
 * via onActivityResult, and are mapped to the player's tap handlers. The subscription presenter
 * lives from onCreate to onDestroy, and a storage-permission grant ends in the
 * allowReadWriteOperation hook.
 */
package com.sollavo.v2.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.MenuFragmentDialog;
import com.sollavo.v2.models.SubscriptionModelV2;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.sollavo.v2.utils.SubsciptionEventImpl;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the home-capable screens: a navigation drawer listing the client's pages, voice commands
 * and the storage permission for downloads.
 */
public abstract class DrawerBaseActivity extends PlayerBaseActivity implements MenuFragmentDialog.BottomOptionsListener,
        SpeechToTextUtil.CommandListener {

    private static final String TAG = "DrawerBaseActivity";
    /**
     * Ties requestStoragePermission to onRequestPermissionsResult; results that carry any other
     * request code are ignored by this class.
     */
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 170;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Kept in the same order as the adapter's titles, so a list position is also an index into
     * this list.
     */
    private final List<PageModel> drawerPages = new ArrayList<>();
    /**
     * Created on the first voice button press; until then it is null, and onActivityResult skips
     * it.
     */
    private SpeechToTextUtil speechToTextUtil;
    private SubscriptionPresenter subscriptionPresenter;

    /**
     * The screen this app has for a page, or null when it has none.
     */
    public static Intent getPageIntent(Context context, PageModel page) {
        // A null return tells fillDrawer to leave the page out, so every listed page has a
        // non-null type.
        if (page == null || page.getType() == null) {
            return null;
        }
        Intent intent;
        switch (page.getType()) {
            case HOME:
                intent = new Intent(context, HomeActivity.class);
                break;
            case FULLPLAYERHOME:
                intent = new Intent(context, ExpandedPlayerActivity.class);
                // The full player is opened in its home role through this extra rather than
                // through a separate screen.
                intent.putExtra(ExpandedPlayerActivity.AS_HOME_KEY, true);
                break;
            case CHAT:
                intent = new Intent(context, ChatActivity.class);
                break;
            case PREMIUMPODCASTS:
            // Both types open the same premium screen.
            case SUBSCRIPTION:
                intent = new Intent(context, PremiumPodcastsActivity.class);
                // The premium screen reads its parameters from String extras.
                for (Map.Entry<String, String> param : page.getParams().entrySet()) {
                    intent.putExtra(param.getKey(), param.getValue());
                }
                // A title given in the params wins; only when there is none is the page's own
                // title added.
                if (!page.getParams().containsKey("title")) {
                    intent.putExtra("title", page.getTitle(context));
                }
                break;
            case RECENTSHOWS:
                intent = new Intent(context, RecentShowsActivity.class);
                break;
            case REGISTRATION:
                intent = new Intent(context, RegistrationActivity.class);
                break;
            case WEB:
                // A web page without a URL yields null, so it is never listed in the drawer.
                if (TextUtils.isEmpty(page.getUrl())) {
                    return null;
                }
                // Returns early, so web pages never get the "source" extra.
                return WebActivity.getWebActivityIntent(context, page.getUrl(), page.getTitle(context), false, false, false);
            // Any other type has no screen in this app and is left out of the drawer.
            default:
                return null;
        }
        // The source extra is added only for the types that break out of the switch.
        if (page.getSource() != null) {
            intent.putExtra("source", page.getSource());
        }
        return intent;
    }

    /**
     * The drawer's screens prompt for the subscription after a while; SubscriptionModelV2 decides
     * whether the time has come, and "subscribe" opens the subscription page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscriptionPresenter = new SubscriptionPresenter(this,
                new SubscriptionModelV2(this, RegistrationManager.getInstance(this)), new SubsciptionEventImpl() {
            @Override
            public void onSubscribePressed() {
                // The client features are read when the button is pressed, not when the presenter
                // is created.
                ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
                startActivity(getPageIntent(DrawerBaseActivity.this, features.getPagesModel().getPage(PageModel.Type.SUBSCRIPTION)));
            }
        });
        subscriptionPresenter.requestToShowDialogIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // The presenter is stopped before the activity's own teardown.
        subscriptionPresenter.abortFiringTheDialog();
        super.onDestroy();
    }

    @Override
    protected View wrapBaseView(View base) {
        // Inflated without a parent; the subclass's view is placed inside drawer_main_frame at
        // full size.
        View root = getLayoutInflater().inflate(R.layout.drawer_base_activity, null, false);
        FrameLayout mainFrame = root.findViewById(R.id.drawer_main_frame);
        mainFrame.addView(base, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        drawerLayout = root.findViewById(R.id.drawer_layout);
        drawerList = root.findViewById(R.id.drawer_list);
        // The drawer stays locked closed until a subclass calls unlockDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Must run after drawerList is found, because it sets that list's adapter.
        fillDrawer();
        // The position is used directly as an index, which relies on fillDrawer adding pages and
        // titles in step.
        drawerList.setOnItemClickListener((parent, view, position, id) -> openDrawerPage(drawerPages.get(position)));
        return root;
    }

    /**
     * Lists the client's pages that this app can open.
     */
    private void fillDrawer() {
        // Cleared first, so a repeated call does not list pages twice.
        drawerPages.clear();
        List<String> titles = new ArrayList<>();
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // If the features or their pages are not loaded, the adapter gets an empty list.
        if (features != null && features.getPagesModel() != null) {
            for (PageModel page : features.getPagesModel().getPages()) {
                // An intent is built here only as a test of whether this app can open the page.
                if (getPageIntent(this, page) != null) {
                    drawerPages.add(page);
                    titles.add(page.getTitle(this));
                }
            }
        }
        drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, titles));
    }

    private void openDrawerPage(PageModel page) {
        closeDrawer();
        // Tapping the current screen's own entry only closes the drawer. With the default null
        // type, no listed page matches, because every listed page has a type.
        if (page.getType() == getDrawerItemType()) {
            return;
        }
        Logger.logD(TAG + ": open page " + page.getType());
        startActivity(getPageIntent(this, page));
    }

    public void lockDrawer() {
        if (drawerLayout != null) {
            // The drawer is closed before it is locked, so it cannot stay locked open.
            drawerLayout.closeDrawer(GravityCompat.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only then leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The drawer entry of this screen.
     */
    public PageModel.Type getDrawerItemType() {
        // Null by default, so the base class treats no drawer entry as the current screen.
        return null;
    }

    public boolean isMainScreen() {
        return false;
    }

    public boolean showShadow() {
        return true;
    }

    @Override
    public void BottomOptionItemSelected(MenuItem item) {
    }

    //region voice commands
    public void onVoiceButtonPressed() {
        if (speechToTextUtil == null) {
            speechToTextUtil = new SpeechToTextUtil(this);
        }
        // When listening cannot start, a short toast shows the same message that an unrecognized
        // command shows as a long toast.
        if (!speechToTextUtil.startListening(getTip())) {
            Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passed to startListening; it is empty unless a subclass supplies a tip.
     */
    public String getTip() {
        return "";
    }

    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        // Accepts every non-null command; subclasses can narrow the set.
        return command != null;
    }

    @Override
    public void onVoiceCommand(SpeechToTextUtil.Command command, float speed, String text) {
        Logger.logD(TAG + ": voice command " + command);
        // Both RESUME and LIVE resume playback. SPEED passes the spoken speed with a fixed pitch
        // of 1.0.
        switch (command) {
            case STOP:
                pauseCommand();
                break;
            case RESUME:
            case LIVE:
                resumePlaying();
                break;
            case NEXT:
                playNext();
                break;
            case PREVIOUS:
                playPrevious();
                break;
            case CLOSE_PAGE:
                closePage();
                break;
            case OPEN_PAGE:
                openSpokenPage(text);
                break;
            case SPEED:
                // In this class fastForwarding has an empty body, so SPEED does nothing unless a
                // subclass overrides it.
                fastForwarding(speed, 1.0f);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the drawer page whose title was said; of several, the longest title ("live chat"
     * before "live").
     */
    private void openSpokenPage(String text) {
        String words = SpeechToTextUtil.words(text);
        PageModel spoken = null;
        String spokenTitle = "";
        for (PageModel page : drawerPages) {
            String title = SpeechToTextUtil.words(page.getTitle(this));
            // A title must be longer than both the best match so far and two characters, so titles
            // of one or two characters never match, and on equal length the earlier page stays.
            // For "open live chat", "live" (4 characters) matches first, then "live chat" (9)
            // replaces it; in the reverse order "live" loses, because 4 is not more than 9.
            if (title.length() > Math.max(spokenTitle.length(), 2) && words.contains(title)) {
                spoken = page;
                spokenTitle = title;
            }
        }
        if (spoken != null) {
            openDrawerPage(spoken);
        } else {
            // Nothing matched, so the user gets the same long "bad request" toast.
            onVoiceCommandNotRecognized();
        }
    }

    @Override
    public void onVoiceCommandNotRecognized() {
        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
    }

    public void pauseCommand() {
        // The voice commands reuse the player's tap handlers, so spoken and tapped actions behave
        // alike.
        onPauseTapped();
    }

    public void resumePlaying() {
        onPlayTapped();
    }

    public void playNext() {
        onForwardTapped();
    }

    public void playPrevious() {
        onBackwardTapped();
    }

    public void closePage() {
        finish();
    }

    public void fastForwarding(float speed, float pitch) {
    }

    public void rewinds(float speed) {
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call comes first, and the speech result is then passed on with this activity
        // as the command listener.
        super.onActivityResult(requestCode, resultCode, data);
        if (speechToTextUtil != null) {
            speechToTextUtil.onActivityResult(requestCode, resultCode, data, this);
        }
    }

    //region storage permission
    public boolean checkForStoragePermission() {
        // Only the write permission is checked, although requestStoragePermission asks for read as
        // well.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        // Below Android M no request is made, so onRequestPermissionsResult is not reached and
        // allowReadWriteOperation is not called from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array is ignored, and a single denied permission returns without calling
        // the hook.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // Reached only when every requested permission was granted.
            allowReadWriteOperation();
        }
    }

    /**
     * Called once the storage permission was granted.
     */
    public void allowReadWriteOperation() {
    }
    //endregion
}
