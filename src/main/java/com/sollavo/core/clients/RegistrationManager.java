/*
 * Both register overloads build a JSON user through createUser and put and pass a request to send,
 * except an e-mail "login", which sends a LoginRequest instead. On success, send stores the
 * registered flag, the e-mail and the user id in the "sollavo_registration" preferences, then
 * reports true to the optional handler; on failure it reports false and stores nothing.
 * isRegistered and getUserEmail read those preferences back. The single instance keeps the
 * application context of whichever context first reached getInstance.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.UserModel;
import com.sollavo.core.requests.LoginRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RegistrationRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.RegistrationActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers and logs users in with the backend and remembers the registered user.
 */
public class RegistrationManager {

    /**
     * onCompletion gets true only after the user was stored in preferences, and false when the
     * request failed.
     */
    public interface RegistrationHandler {
        void onCompletion(Boolean isSuccess);
    }

    private static final String PREFERENCES_NAME = "sollavo_registration";
    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER_ID = "user_id";

    private static RegistrationManager instance;

    /**
     * Holding the application context means the long-lived singleton keeps no reference to the
     * screen that first asked for it.
     */
    private final Context context;

    private RegistrationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; contexts passed later are ignored.
     */
    public static synchronized RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager(context);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isRegistered() {
        // Stays false until one of send's requests has succeeded.
        return preferences().getBoolean(KEY_REGISTERED, false);
    }

    public String getUserEmail() {
        // Returns an empty string before any user has registered.
        return preferences().getString(KEY_EMAIL, "");
    }

    /**
     * The login screen; it finishes with RESULT_OK once the user is registered.
     */
    public Intent getRegistrationIntent() {
        return new Intent(context, RegistrationActivity.class);
    }

    /**
     * Social sign-in: type "facebook", "google" or "twitter"; token is the provider's token.
     */
    public void register(String type, String email, String token, String firstName, String lastName,
                         String pictureUrl, RegistrationHandler handler) {
        JSONObject user = createUser(type, email, token, firstName, lastName);
        put(user, "imageUrl", pictureUrl);
        put(user, "accountAction", "register");
        send(new RegistrationRequest(user), email, handler);
    }

    /**
     * E-mail sign-up ("register") or sign-in ("login"); token is the password, imageId the uploaded
     * profile image.
     */
    public void register(String type, String email, String token, String firstName, String lastName,
                         String imageId, String accountAction, RegistrationHandler handler) {
        // A login sends only the e-mail and token (the password); type, names and imageId are not
        // used.
        if ("login".equals(accountAction)) {
            send(new LoginRequest(email, token), email, handler);
            return;
        }
        JSONObject user = createUser(type, email, token, firstName, lastName);
        put(user, "imageId", imageId);
        // A null or empty accountAction falls back to "register".
        put(user, "accountAction", TextUtils.isEmpty(accountAction) ? "register" : accountAction);
        send(new RegistrationRequest(user), email, handler);
    }

    private static JSONObject createUser(String type, String email, String token, String firstName, String lastName) {
        JSONObject user = new JSONObject();
        put(user, "type", type);
        put(user, "email", email);
        put(user, "token", token);
        put(user, "firstName", firstName);
        put(user, "lastName", lastName);
        return user;
    }

    private static void put(JSONObject json, String key, String value) {
        try {
            // Null values are stored as "", so every key is present; if put throws, the error is
            // only logged and that key is left out.
            json.put(key, value != null ? value : "");
        } catch (JSONException e) {
            Logger.logE("RegistrationManager: cannot put " + key, e);
        }
    }

    private void send(ModelRequest request, final String email, final RegistrationHandler handler) {
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                UserModel user = (UserModel) model;
                // The backend's e-mail wins when it is non-empty; for example, an empty one from
                // the backend keeps the address the user typed.
                preferences().edit()
                        .putBoolean(KEY_REGISTERED, true)
                        .putString(KEY_EMAIL, !TextUtils.isEmpty(user.getEmail()) ? user.getEmail() : email)
                        .putString(KEY_USER_ID, user.getUserId())
                        .apply();
                Logger.logD("RegistrationManager: user registered " + getUserEmail());
                // The handler may be null, in which case the result shows only in preferences and
                // the log.
                if (handler != null) {
                    handler.onCompletion(true);
                }
            }

            @Override
            public void onFailure(ModelRequest request, Throwable t, String message) {
                Logger.logE("RegistrationManager: registration failed: " + message);
                if (handler != null) {
                    handler.onCompletion(false);
                }
            }
        });
    }
}
