/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core 3.x), discontinued and published
 * only on JCenter, which is gone; no registry reachable here serves it.
 * A user's OAuth token and secret.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
