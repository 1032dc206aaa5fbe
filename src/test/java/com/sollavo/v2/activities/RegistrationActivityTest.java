package com.sollavo.v2.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.FacebookActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.RegistrationRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest extends PageTest {
    /**
     * Order matters: submit fills these fields by position, so values must come in this order.
     */
    private static final int[] FORM = {R.id.registration_first_name, R.id.registration_last_name, R.id.registration_email,
            R.id.registration_password, R.id.registration_repeat_password};
    private RegistrationActivity screen;

    /** Fills the form's fields in order (first name, last name, e-mail, password, repeat) and submits. */
    private void submit(String... values) {
        // Passing fewer values fills only the first fields; sign-in passes four with the name
        // fields empty.
        for (int i = 0; i < values.length; i++) {
            ((EditText) screen.findViewById(FORM[i])).setText(values[i]);
        }
        screen.findViewById(R.id.registration_submit).performClick();
        // Runs the work the click posted to the main looper before the test inspects errors.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String error(int field) {
        CharSequence error = ((EditText) screen.findViewById(field)).getError();
        // Null when the field shows no error.
        return error != null ? error.toString() : null;
    }

    private void assertFinishedRegistered() throws Exception {
        // A successful registration finishes the screen with RESULT_OK and a result intent limited
        // to the app's own package.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getPackageName(), shadowOf(screen).getResultIntent().getPackage());
    }

    @Test
    public void emailSignUpRegistersWithTheBackendAndItsPasswordSignsIn() throws Exception {
        screen = open("registration", RegistrationActivity.class).setup().get();
        screen.findViewById(R.id.registration_sign_up_tab).performClick();
        // The repeated password differs, so only the repeat field gets an error.
        submit("Dana", "Levi", "dana@example.com", "secret1", "secret2");
        assertEquals(screen.getString(R.string.registration_error_repeat_password), error(R.id.registration_repeat_password));
        submit("Dana", "Levi", "dana@example.com", "abc", "abc");
        // A three-character password is rejected as too short, and the repeat field's earlier
        // error is cleared since both now match.
        assertEquals(screen.getString(R.string.registration_error_password_short), error(R.id.registration_password));
        assertNull(error(R.id.registration_repeat_password));
        // A profile photo from the picker is uploaded before the user is registered with it.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage permission granted, tapping the photo starts the picker for a result.
        screen.findViewById(R.id.registration_photo).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        Uri photo = Uri.parse("content://media/external/images/1");
        // The picked content URI serves three known bytes, so the upload can be compared byte for
        // byte.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        submit("Dana", "Levi", "dana@example.com", "secret1", "secret1");
        assertFinishedRegistered();
        // The backend keeps registrations in order; for an email sign-up the password is sent as
        // the token with type "email".
        JSONObject user = backend.stored(BackendServer.REGISTRATIONS).get(0);
        assertEquals("dana@example.com Dana Levi secret1 email",
                user.optString("email") + " " + user.optString("firstName") + " " + user.optString("lastName")
                        + " " + user.optString("token") + " " + user.optString("type"));
        // The backend stored the uploaded photo under the registration's imageId.
        assertArrayEquals(new byte[]{1, 2, 3}, backend.uploadedFile(user.optString("imageId")));

        // The reopened screen starts on sign-in, so no tab is clicked and only the e-mail and
        // password fields are filled.
        screen = open("registration", RegistrationActivity.class).setup().get(); // opens on sign-in
        submit("", "", "dana@example.com", "secret2");
        TextView failed = screen.findViewById(R.id.registration_error);
        // A wrong password shows the failure text once the backend answers, and the screen stays
        // open.
        waitFor(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.screens_registration_failed), failed.getText().toString());
        assertFalse(screen.isFinishing());
        submit("", "", "dana@example.com", "secret1");
        assertFinishedRegistered();
        // the stored user keeps no password
        assertFalse(screen.getSharedPreferences(PreferenceSettings.PREFERENCES_NAME, 0).getAll().toString().contains("secret1"));
    }

    @Test
    public void socialButtonsFollowTheClientsKeysAndReachTheirSignIn() throws Exception {
        screen = open("registration", RegistrationActivity.class).setup().get();
        int[] social = {R.id.registration_facebook, R.id.registration_google, R.id.registration_twitter};
        for (int button : social) {
            assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
        }
        screen.findViewById(R.id.registration_google).performClick();
        ShadowActivity.IntentForResult google = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RegistrationRepository.RC_SIGN_IN, google.requestCode);
        // Google sign-in returns under RC_SIGN_IN; canceling it leaves the screen as it was.
        shadowOf(screen).receiveResult(google.intent, Activity.RESULT_CANCELED, null); // no Play services here
        screen.findViewById(R.id.registration_facebook).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(screen).getNextStartedActivityForResult();
        // Facebook sign-in starts through the Facebook SDK's own activity.
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.registration_twitter).performClick(); // the stand-in answers failure
        shadowOf(Looper.getMainLooper()).idle();
        // None of the canceled or failed social sign-ins finished the screen.
        assertFalse(screen.isFinishing());
        // Blank Facebook and Google keys and a removed Twitter entry in the client features must
        // hide every social button.
        useBackendWith("{\"facebookApplicationId\": \"\", \"googleAppIdKey\": \"\", \"twitter\": null}");
        // The screen is opened again so it loads the changed client features.
        screen = open("registration", RegistrationActivity.class).setup().get();
        for (int button : social) {
            assertEquals(View.GONE, screen.findViewById(button).getVisibility());
        }
    }
}
