/*
 * Turns taps on the action bar into actions for the current show. The host sets the show with
 * setShow, which also clears the song, and may then set the song being played with setSong.
 * onActionTapped ignores taps while no show is set. Otherwise it builds a share chooser, builds a
 * contact chooser from the show's getInTouch value, or hands the show to ShowsDownloadManager.
 * Both choosers go through start(), which adapts the launch to the kind of context held.
 */
package com.sollavo.v2.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.KissActionBar;

/**
 * Carries out the action bar's actions for the shown show (and the song playing in it): share it,
 * contact the show (its getInTouch address: an e-mail address, a phone number or a web page),
 * download it.
 */
public class ActionBarListener {
    private final Context context;
    private ShowModel show;
    /**
     * Only affects the share subject; it is null after each setShow until setSong is called.
     */
    @Nullable private SongModel song;

    public ActionBarListener(Context context) {
        this.context = context;
    }

    public ShowModel getShow() {
        return show;
    }

    /**
     * A new show also ends the song shown for the previous one.
     */
    public void setShow(ShowModel show) {
        this.show = show;
        this.song = null;
    }

    public void setSong(SongModel song) {
        this.song = song;
    }

    public void onActionTapped(KissActionBar.ActionBarItemType type, @Nullable View view) {
        Logger.logD("ActionBarListener: " + type + " tapped for " + (show == null ? null : show.getName()));
        // Taps before any show is set are logged and then ignored.
        if (show == null) {
            return;
        }
        switch (type) {
            case Share:
                share();
                break;
            case GetInTouch:
                getInTouch();
                break;
            case Download:
                ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
                // Whether downloads are enabled comes from the client features; missing features
                // count as disabled.
                ShowsDownloadManager.getInstance(context, features != null && features.isDownloadsEnabled(false))
                        .download(show);
                break;
        }
    }

    private void share() {
        // The law stream URL is preferred when it is non-empty; otherwise the regular stream URL
        // is used, which may be null.
        String link = !TextUtils.isEmpty(show.getLawStreamUrl()) ? show.getLawStreamUrl() : show.getStreamUrl();
        // The subject is "Artist - Title" while a song is known, else the show name. The text is
        // the subject, a newline and the link, or the subject alone when there is no link.
        String subject = song != null ? song.getArtist() + " - " + song.getTitle() : show.getName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, link == null ? subject : subject + "\n" + link);
        start(Intent.createChooser(intent, LocaleUtils.getInstance().getString(R.string.share_chooser_title)));
    }

    private void getInTouch() {
        // Picks the intent from the form of the address. Text with "@" and no "://" becomes a
        // mailto URI, with any existing "mailto:" prefix removed so it is not doubled. Text made
        // only of digits, spaces, "+", "(", ")" and "-" dials, with spaces stripped, so "(0) 12
        // 34" gives tel:(0)1234. Anything else is opened with ACTION_VIEW.
        String address = String.valueOf(show.getGetInTouch());
        Intent intent;
        if (address.contains("@") && !address.contains("://")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address.replace("mailto:", "")));
            intent.putExtra(Intent.EXTRA_SUBJECT, show.getName());
        } else if (address.matches("[+0-9 ()-]+")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + address.replace(" ", "")));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        }
        start(Intent.createChooser(intent, LocaleUtils.getInstance().getString(R.string.contact_us_chooser_title)));
    }

    private void start(Intent intent) {
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; an Activity context launches in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
