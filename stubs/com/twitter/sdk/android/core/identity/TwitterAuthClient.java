/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core 3.x), discontinued and published
 * only on JCenter, which is gone; no registry reachable here serves it.
 * Sign-in with Twitter. There is no Twitter app or server here, so authorize answers
 * failure (TwitterException) on the main looper.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    /** The request code of the sign-in activity. */
    public static final int REQUEST_CODE = 140;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TwitterAuthClient() {
        Twitter.getInstance();
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        mainHandler.post(() -> callback.failure(new TwitterException("Twitter sign-in is not available")));
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void cancelAuthorize() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
