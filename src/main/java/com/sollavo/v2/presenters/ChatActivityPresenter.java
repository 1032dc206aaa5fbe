/*
 * Connects a chat screen to the current station's message list in the Firebase Realtime Database
 * and to the chat name stored in PreferenceSettings. The database reference is fixed in the
 * constructor, and the adapter from getAdapter and sendMessage both use it. openConnection reads
 * the messages once and reports through ChatActivityListener, while closeConnection stops that
 * report. The name dialog refreshes the hint of the last EditText given to updateMessageHint.
 * initAdAndRequest stands apart and fills a container with a banner from the client's ad settings.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.NativeAdView;
import com.bralevio.v2.rc.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat logic: the station's messages in the Realtime Database, the stored user name and the
 * banner. Firebase must be configured before it is built.
 */
public class ChatActivityPresenter {

    /**
     * Callbacks to the screen: dataLoaded or failedToLoadData after openConnection, userAuthorised
     * with the stored or newly entered name, and userNotExists when no name is stored.
     */
    public interface ChatActivityListener {
        void dataLoaded();

        void failedToLoadData();

        void userAuthorised(String userId);

        void userNotExists();
    }

    private static final String TAG = "ChatActivityPresenter";

    private final ChatActivityListener listener;
    private final DatabaseReference messagesReference;
    private ChatAdapter adapter;
    private EditText messageInput;
    /**
     * True only between openConnection and closeConnection, so a read that answers after
     * closeConnection is not reported as loaded.
     */
    private boolean connected;

    /**
     * One listener object is used for both adding and removing, so closeConnection detaches
     * exactly the listener that openConnection attached.
     */
    private final ValueEventListener loadListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (connected) {
                listener.dataLoaded();
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Logger.logE(TAG + ": chat failed to load: " + error.getMessage());
            listener.failedToLoadData();
        }
    };

    public ChatActivityPresenter(ChatActivityListener listener) {
        this.listener = listener;
        // The path is resolved once, from the station current at construction, so a later station
        // change does not move this presenter to another path.
        messagesReference = FirebaseDatabase.getInstance().getReference(getMessagesPath());
    }

    /**
     * The messages of the current station.
     */
    public static String getMessagesPath() {
        return "chat/" + SollavoDataStore.getInstance().getCurrentStationId() + "/messages";
    }

    public ChatAdapter getAdapter(Context context) {
        if (adapter == null) {
            // Built on the first call only, so the adapter keeps the context of that first call.
            adapter = new ChatAdapter(context, messagesReference);
        }
        return adapter;
    }

    /**
     * dataLoaded follows once the messages were read.
     */
    public void openConnection() {
        connected = true;
        // A single-value read delivers the current messages once, so it works as a load check and
        // not as a live subscription.
        messagesReference.addListenerForSingleValueEvent(loadListener);
    }

    public void closeConnection() {
        connected = false;
        messagesReference.removeEventListener(loadListener);
    }

    public void checkForUserName() {
        String name = PreferenceSettings.getInstance().getChatUserName();
        if (TextUtils.isEmpty(name)) {
            listener.userNotExists();
        } else {
            listener.userAuthorised(name);
        }
    }

    public void updateMessageHint(EditText message) {
        // Kept so that showUserNameDialog can refresh this field's hint once a name is chosen.
        messageInput = message;
        String name = PreferenceSettings.getInstance().getChatUserName();
        // With no stored name the plain hint is shown; otherwise the name fills the placeholder of
        // the named hint's format string.
        message.setHint(TextUtils.isEmpty(name)
                ? LocaleUtils.getInstance().getString(R.string.screens_chat_message_hint)
                : String.format(LocaleUtils.getInstance().getString(R.string.screens_chat_message_hint_named), name));
    }

    /**
     * Asks for the chat name until a non-blank one is given, then stores it.
     */
    public void showUserNameDialog(Context context) {
        EditText input = new EditText(context);
        input.setHint(LocaleUtils.getInstance().getString(R.string.screens_chat_name_hint));
        input.setSingleLine(true);
        // The dialog cannot be cancelled, so OK is the only way out, and a blank entry opens a
        // fresh dialog instead of closing without a name.
        new AlertDialog.Builder(context)
                .setTitle(LocaleUtils.getInstance().getString(R.string.screens_chat_name_title))
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(LocaleUtils.getInstance().getString(R.string.screens_chat_name_ok), (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        showUserNameDialog(context);
                        return;
                    }
                    PreferenceSettings.getInstance().setChatUserName(name);
                    if (messageInput != null) {
                        updateMessageHint(messageInput);
                    }
                    listener.userAuthorised(name);
                })
                .show();
    }

    /**
     * Adds the message with the sender's name and the time to the station's chat.
     */
    public void sendMessage(Context context, String text) {
        // Null, empty and whitespace-only text is dropped, and text that passes is sent untrimmed.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return;
        }
        String name = PreferenceSettings.getInstance().getChatUserName();
        Map<String, Object> message = new HashMap<>();
        message.put(ChatAdapter.FIELD_NAME, name != null ? name : "");
        message.put(ChatAdapter.FIELD_TEXT, text);
        message.put(ChatAdapter.FIELD_TIME, System.currentTimeMillis());
        // push() creates a new child with a generated, time-ordered key, so each message is added
        // and none overwrites another.
        messagesReference.push().setValue(message);
    }

    /**
     * A banner from the client's ad settings; none when the client has no ads.
     */
    public void initAdAndRequest(ViewGroup adContainer) {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        AdsModel ads = features != null ? features.getFeatureAds() : null;
        // Nothing is shown without a container, or when the client features or their ad settings
        // are absent.
        if (adContainer == null || ads == null) {
            return;
        }
        // The container is cleared first, so a repeated call replaces the banner instead of adding
        // a second one.
        adContainer.removeAllViews();
        NativeAdView banner = new NativeAdView(adContainer.getContext(), false);
        adContainer.addView(banner);
        banner.attachAdsModel(ads);
        banner.fetchAd();
    }
}
