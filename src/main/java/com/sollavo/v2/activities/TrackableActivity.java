package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.bralevio.v2.rc.R;

/**
 * Base of every screen: wraps the screen's layout with the toolbar (title and station name) and an
 * error line whose tap retries the screen's main request.
 */
public class TrackableActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView errorMessage;
    protected View spinnerParent;

    /**
     * The screen's layout goes into base_content; the hooks run once the toolbar is bound.
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = getLayoutInflater();
        View base = inflater.inflate(R.layout.base_activity, null, false);
        ViewGroup content = base.findViewById(R.id.base_content);
        inflater.inflate(layoutResID, content, true);
        super.setContentView(wrapBaseView(base));

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        errorMessage = findViewById(R.id.base_error_message);
        errorMessage.setOnClickListener(v -> {
            hideErrorMessage();
            retryMainModelRequest();
        });
        setupStationSpinner();
        onContentViewSet();
    }

    /**
     * Lets a subclass place the base view inside its own frame.
     */
    protected View wrapBaseView(View base) {
        return base;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title != null ? title : "");
        } else if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    protected boolean showStationSpinner() {
        return true;
    }

    protected void setupStationSpinner() {
        spinnerParent = findViewById(R.id.spinnerParent);
        TextView stationName = findViewById(R.id.popupStationName);
        String name = SollavoDataStore.getInstance().getCurrentStationName();
        stationName.setText(name != null ? name : "");
        spinnerParent.setVisibility(showStationSpinner() && !TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE);
    }

    protected void onContentViewSet() {
    }

    public void showErrorMessage(String message) {
        Logger.logD("TrackableActivity: show error message " + message);
        if (errorMessage == null) {
            return;
        }
        String retry = LocaleUtils.getInstance().getString(R.string.screens_tap_to_retry);
        errorMessage.setText(TextUtils.isEmpty(message) ? retry : message + "\n" + retry);
        errorMessage.setVisibility(View.VISIBLE);
    }

    public void hideErrorMessage() {
        if (errorMessage != null) {
            errorMessage.setVisibility(View.GONE);
        }
    }

    protected void retryMainModelRequest() {
    }

    /**
     * @param animated      slide the new screen up over this one
     * @param finishCurrent finish this screen
     * @param clearTop      bring an existing instance of the target to the top
     */
    public void startActivity(Intent intent, Bundle options, boolean animated, boolean finishCurrent, boolean clearTop) {
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent, options);
        if (animated) {
            overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
        if (finishCurrent) {
            finish();
        }
    }
}
