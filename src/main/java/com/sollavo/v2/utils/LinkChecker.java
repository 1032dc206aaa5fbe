/*
 * Each LinkChecker checks one URL. execute builds a HEAD request, sends it on OkHttp's shared
 * client and turns the outcome into one valid or invalid call through answer. OkHttp delivers
 * results on its own threads, so answer moves to the main looper before it calls the listener.
 */
package com.sollavo.v2.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.sollavo.core.utils.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks whether a stream URL answers: a HEAD request that succeeds calls valid(), anything else
 * (no URL, a malformed one, an error status, no connection) calls invalid(). The answer is given
 * on the main thread.
 */
public class LinkChecker {
    /**
     * One client serves every instance, so all checks share its connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    @Nullable private final String url;
    private final ResponseListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LinkChecker(@Nullable String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void execute() {
        Request request;
        try {
            request = new Request.Builder().url(url).head().build();
        } catch (RuntimeException e) {
            Logger.logD("LinkChecker: not a URL: " + url);
            answer(false);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logD("LinkChecker: " + url + " failed: " + e.getMessage());
                answer(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any 2xx status counts as valid, and the response is closed right after to
                // release its connection.
                boolean valid = response.isSuccessful();
                response.close();
                Logger.logD("LinkChecker: " + url + " answered " + response.code());
                answer(valid);
            }
        });
    }

    private void answer(final boolean valid) {
        // The result is posted rather than called directly, so the listener runs on the main
        // thread even when execute fails before sending.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.valid();
                } else {
                    listener.invalid();
                }
            }
        });
    }

    public interface ResponseListener {
        void invalid();

        void valid();
    }
}
