/*
 * Calls the backend over HTTP. It builds absolute URLs from the backend address setting and posts
 * JSON bodies, using one OkHttpClient and one main-looper Handler that are created lazily and
 * shared by every call. An answer arrives on OkHttp's background thread, is read and sorted into
 * success or failure there, and is then posted to the main looper. The JsonCallback runs only on
 * the main looper.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's HTTP client for its backend: builds absolute URLs from the backend address setting
 * and posts JSON bodies asynchronously, answering on the main looper.
 */
public class SollavoClient {

    public static final String API_PATH = "/api";

    /**
     * Sent as the content type of every body that postJson posts.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created on first use by getHttpClient and then reused for every request.
     */
    private static OkHttpClient httpClient;
    /**
     * Created on first use by runOnMain; it is bound to the main looper, so posted callbacks run
     * on the UI thread.
     */
    private static Handler mainHandler;

    /**
     * Each postJson ends in a call to one of these two methods, always on the main looper.
     */
    public interface JsonCallback {
        void onSuccess(JSONObject json);
        void onFailure(Throwable t, String message);
    }

    /**
     * The backend base URL from the settings (e.g. "http://127.0.0.1:8090") plus the path.
     */
    public static String getAbsoluteUrl(String relativePath) {
        String base = PreferenceSettings.getInstance().getBackendUrl();
        if (base.endsWith("/") && relativePath.startsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + relativePath;
    }

    /**
     * Synchronized because it is called from any thread, and it must create only one shared
     * client.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * Posts the JSON body to the path. A 200 answer holding a JSON object without an "error" key
     * goes to onSuccess; anything else to onFailure. Callbacks run on the main looper.
     */
    public static void postJson(String path, JSONObject body, final JsonCallback callback) {
        Request request = new Request.Builder()
                .url(getAbsoluteUrl(path))
                .post(RequestBody.create(MEDIA_TYPE_JSON, body.toString()))
                .build();

        // enqueue returns at once, and OkHttp calls back on its own worker thread. This is why
        // every result below is handed off through runOnMain.
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, e, e.getMessage() != null ? e.getMessage() : "Network error");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody responseBody = response.body();
                    // A missing body becomes "", which then fails to parse as a JSON object.
                    String text = responseBody != null ? responseBody.string() : "";
                    JSONObject json = null;
                    try {
                        json = new JSONObject(text);
                    } catch (JSONException e) {
                        // A parse failure on a 200 answer is a failure. For other codes the code
                        // falls through with json still null, so the HTTP code is reported.
                        if (response.code() == 200) {
                            deliverFailure(callback, e, "Invalid answer: " + text);
                            return;
                        }
                    }
                    // json can be null here only when the code is not 200, so the check stops
                    // before json.has runs. A 500 answer of {"error":"x"} gives "x", a 404 page of
                    // HTML gives "HTTP 404", and a 200 answer of {"error":"quota"} gives "quota".
                    if (response.code() != 200 || json.has("error")) {
                        String message = json != null && json.has("error")
                                ? json.optString("error") : "HTTP " + response.code();
                        deliverFailure(callback, new IOException(message), message);
                        return;
                    }
                    final JSONObject answer = json;
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(answer);
                        }
                    });
                } catch (IOException e) {
                    // Reached when reading the body with string() fails.
                    deliverFailure(callback, e, e.getMessage() != null ? e.getMessage() : "Read error");
                } finally {
                    // Closes the response on every path, success or failure, so its connection is
                    // released.
                    response.close();
                }
            }
        });
    }

    private static void deliverFailure(final JsonCallback callback, final Throwable t, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(t, message);
            }
        });
    }

    /**
     * Synchronized because OkHttp worker threads call it concurrently, and only one Handler may be
     * created.
     */
    private static synchronized void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
