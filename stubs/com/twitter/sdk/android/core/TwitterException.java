/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core 3.x), discontinued and published
 * only on JCenter, which is gone; no registry reachable here serves it.
 * The error of a failed call.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
