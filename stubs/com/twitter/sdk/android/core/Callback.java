/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core 3.x), discontinued and published
 * only on JCenter, which is gone; no registry reachable here serves it.
 * The answer of an asynchronous call.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
