package com.sollavo.v2.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.push.FirebasePushRegistrar;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.presenters.ChatActivityPresenter;
import com.bralevio.v2.rc.R;

/**
 * Chat screen backed by a presenter and an adapter that start listening in onStart and stop in
 * onStop; the input, list and send button stay hidden until dataLoaded.
 */
public class ChatActivity extends TrackableActivity implements ChatActivityPresenter.ChatActivityListener, View.OnClickListener{

    private static final String TAG = ChatActivity.class.getSimpleName();
    ChatAdapter adapter;
    ChatActivityPresenter presenter;
    EditText message;
    ProgressBar loadingIndicator;
    ViewGroup sendMessage;
    RecyclerView listOfMessages;
    ViewGroup adParent;
    LinearLayoutManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Firebase must be configured before the presenter is built; if configuring fails the
        // activity finishes without creating the presenter or adapter.
        if (!FirebasePushRegistrar.getInstance().isInitialized(this)) {
            if (!FirebasePushRegistrar.getInstance().configureFirebase(this)) {
                finish();
                return;
            }
        }
        adParent = findViewById(R.id.chatBannerAdContainer);
        presenter = new ChatActivityPresenter(this);
        sendMessage = findViewById(R.id.send_message_container);
        sendMessage.setOnClickListener(this);
        message = findViewById(R.id.type_message);
        loadingIndicator = findViewById(R.id.database_loading_indicator);
        listOfMessages = findViewById(R.id.list_of_messages);
        mManager = new LinearLayoutManager(this);
        listOfMessages.setLayoutManager(mManager);
        adapter = presenter.getAdapter(this);
        listOfMessages.setAdapter(adapter);
        // Keeps the list pinned to the newest message whenever rows are inserted.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mManager.smoothScrollToPosition(listOfMessages, null, adapter.getItemCount());
                // When the insert lands at the last position, the previous row is refreshed too,
                // so a row whose look depends on its successor is redrawn; with one item
                // positionStart is 0 and this notifies position -1.
                if (positionStart == adapter.getItemCount() - 1) {
                    adapter.notifyItemChanged(positionStart - 1);
                }
            }
        });
        // Opening the connection last means dataLoaded can only reach views that are already
        // bound.
        presenter.openConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is not created when onCreate finishes early
        if (presenter != null) {
            presenter.closeConnection();
        }
    }

    @Override
    protected boolean showStationSpinner() {
        return false;
    }

    @Override
    protected void onContentViewSet(){
        super.onContentViewSet();
        setToolbarTitle();
    }

    @Override
    protected void setupStationSpinner() {
        super.setupStationSpinner();
        spinnerParent.setVisibility(View.GONE);
    }

    protected void setToolbarTitle() {
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_chat));
    }

    @Override
    public void dataLoaded() {
        Logger.logD(TAG + ": Realtime database data loaded");
        loadingIndicator.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        listOfMessages.setVisibility(View.VISIBLE);
        sendMessage.setVisibility(View.VISIBLE);
        presenter.initAdAndRequest(adParent);
    }

    @Override
    public void failedToLoadData() {
        Logger.logD(TAG + ": Realtime database data failed to load");
    }

    @Override
    public void onBackPressed() {
        // Closes before the default back handling finishes the activity; onDestroy will close it
        // again.
        presenter.closeConnection();
        super.onBackPressed();
    }

    @Override
    public void userAuthorised(String userId) {
    }

    @Override
    public void userNotExists() {
        presenter.showUserNameDialog(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_message_container:
                // Blank input is ignored, so nothing is sent and the keyboard stays open.
                if (!TextUtils.isEmpty(message.getText().toString())) {
                    String text = message.getText().toString();
                    presenter.sendMessage(this, text);
                    message.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Assumes onCreate completed; after the early finish, presenter and adapter are null here.
        presenter.checkForUserName();
        presenter.updateMessageHint(message);
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
