/*
 * Acts as the view for RegistrationViewModel. The activity forwards clicks, activity results and
 * permission answers to the view model, and redraws the form from the view model's LiveData
 * streams. onCreate binds the views first, then builds the view model, subscribes, and only then
 * triggers the first values, so the initial button visibility, tab and skip state reach the
 * screen. Two flags, photoRequested and permissionAsked, coordinate the photo-picker permission
 * flow between a click and the permission observer. The screen ends either with RESULT_OK after a
 * successful registration or with RESULT_CANCELED from skip.
 */
package com.sollavo.v2.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.models.RegistrationViewModel;
import com.sollavo.v2.presenters.RegistrationRepository;
import com.sollavo.v2.presenters.RegistrationRepository.EmailType;
import com.sollavo.v2.presenters.RegistrationRepository.LoginType;
import com.sollavo.v2.presenters.RegistrationRepository.ValidationResponse;
import com.bralevio.v2.rc.R;

import java.util.Map;

/**
 * Sign-in and sign-up screen over RegistrationViewModel: e-mail form with validation, profile
 * photo, social buttons by the client's keys. Finishes with RESULT_OK and an Intent once the user
 * is registered.
 */
public class RegistrationActivity extends TrackableActivity implements View.OnClickListener {

    /**
     * Boolean extra. When it is absent, it reads as false and the skip button stays hidden.
     */
    public static final String SKIP_AVAILABLE_KEY = "com.sollavo.v2.activities.RegistrationActivity.SKIP_AVAILABLE";

    /**
     * Created after initViews because every observer writes to the views.
     */
    private RegistrationViewModel viewModel;
    private Button facebookButton;
    private Button googleButton;
    private Button twitterButton;
    private Button signInTab;
    private Button signUpTab;
    private View signUpFields;
    private ImageView photo;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText repeatPassword;
    private TextView error;
    private Button skip;
    /**
     * Set by a photo tap. onReadPermission ignores permission updates while this is false, so an
     * update that comes from anywhere other than a tap never opens the picker.
     */
    private boolean photoRequested;
    /**
     * Makes sure the system permission dialog is asked for at most once in this activity instance.
     */
    private boolean permissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Views must exist before observe() binds callbacks that touch them.
        initViews();

        viewModel = new RegistrationViewModel(new RegistrationRepository(RegistrationManager.getInstance(this),
                SollavoDataStore.getInstance().getClientFeatures()));
        viewModel.setupSocialNetworks(this);
        // Subscribing first means the values produced by the next three calls are drawn.
        observe();
        viewModel.checkForButtonsVisibility();
        // The form always opens on the sign-in tab.
        viewModel.changeEmailType(EmailType.SIGN_IN);
        viewModel.setSkipAvailable(getIntent().getBooleanExtra(SKIP_AVAILABLE_KEY, false));
    }

    @Override
    protected boolean showStationSpinner() {
        return false;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.screens_registration_title));
    }

    private void initViews() {
        facebookButton = findViewById(R.id.registration_facebook);
        googleButton = findViewById(R.id.registration_google);
        twitterButton = findViewById(R.id.registration_twitter);
        signInTab = findViewById(R.id.registration_sign_in_tab);
        signUpTab = findViewById(R.id.registration_sign_up_tab);
        signUpFields = findViewById(R.id.registration_sign_up_fields);
        photo = findViewById(R.id.registration_photo);
        firstName = findViewById(R.id.registration_first_name);
        lastName = findViewById(R.id.registration_last_name);
        email = findViewById(R.id.registration_email);
        password = findViewById(R.id.registration_password);
        repeatPassword = findViewById(R.id.registration_repeat_password);
        error = findViewById(R.id.registration_error);
        skip = findViewById(R.id.registration_skip);
        Button submit = findViewById(R.id.registration_submit);

        // All visible text is taken from LocaleUtils rather than from the layout.
        LocaleUtils locale = LocaleUtils.getInstance();
        facebookButton.setText(locale.getString(R.string.screens_registration_facebook));
        googleButton.setText(locale.getString(R.string.screens_registration_google));
        twitterButton.setText(locale.getString(R.string.screens_registration_twitter));
        signInTab.setText(locale.getString(R.string.screens_registration_sign_in));
        signUpTab.setText(locale.getString(R.string.screens_registration_sign_up));
        ((TextView) findViewById(R.id.registration_photo_label)).setText(locale.getString(R.string.screens_registration_photo));
        firstName.setHint(locale.getString(R.string.screens_registration_first_name));
        lastName.setHint(locale.getString(R.string.screens_registration_last_name));
        email.setHint(locale.getString(R.string.screens_registration_email));
        password.setHint(locale.getString(R.string.screens_registration_password));
        repeatPassword.setHint(locale.getString(R.string.screens_registration_repeat_password));
        submit.setText(locale.getString(R.string.screens_registration_submit));
        skip.setText(locale.getString(R.string.screens_registration_skip));

        // One listener covers eight views, and onClick tells them apart by id. The submit button
        // is local because it is only reached through that listener.
        for (View view : new View[]{facebookButton, googleButton, twitterButton, signInTab, signUpTab, photo, submit, skip}) {
            view.setOnClickListener(this);
        }
    }

    private void observe() {
        // LiveData delivers only while this activity is started and drops the observers on
        // destroy, so nothing reaches the views after that.
        viewModel.getSocialVisibilityLiveData().observe(this, this::showSocialButtons);
        viewModel.getEmailTypeLiveData().observe(this, this::showEmailType);
        viewModel.getValidationLiveData().observe(this, this::showValidation);
        viewModel.getPermissionLiveData().observe(this, this::onReadPermission);
        viewModel.imageLiveData().observe(this, bitmap -> photo.setImageBitmap(bitmap));
        // A null value is treated as unavailable, which hides skip.
        viewModel.getSkipLiveData().observe(this, available -> skip.setVisibility(Boolean.TRUE.equals(available) ? View.VISIBLE : View.GONE));
        viewModel.getErrorUserLiveData().observe(this, this::showError);
        // A true value closes the screen. False or null leaves the form up and shows the generic
        // failure text.
        viewModel.getRegistrationLiveData().observe(this, success -> {
            if (Boolean.TRUE.equals(success)) {
                // SubscriptionModelV2 goes on only with RESULT_OK and an Intent.
                setResult(RESULT_OK, new Intent().setPackage(getPackageName()));
                finish();
            } else {
                showError(LocaleUtils.getInstance().getString(R.string.screens_registration_failed));
            }
        });
    }

    private void showSocialButtons(Map<LoginType, Boolean> visibility) {
        // A network missing from the map hides its button.
        facebookButton.setVisibility(Boolean.TRUE.equals(visibility.get(LoginType.FACEBOOK)) ? View.VISIBLE : View.GONE);
        googleButton.setVisibility(Boolean.TRUE.equals(visibility.get(LoginType.GOOGLE)) ? View.VISIBLE : View.GONE);
        twitterButton.setVisibility(Boolean.TRUE.equals(visibility.get(LoginType.TWITTER)) ? View.VISIBLE : View.GONE);
    }

    private void showEmailType(EmailType type) {
        // Sign-in hides the name and photo block and the repeat field, so the same email and
        // password fields serve both tabs.
        boolean signUp = type == EmailType.SIGN_UP;
        signUpFields.setVisibility(signUp ? View.VISIBLE : View.GONE);
        repeatPassword.setVisibility(signUp ? View.VISIBLE : View.GONE);
        signInTab.setSelected(!signUp);
        signUpTab.setSelected(signUp);
        // Switching tabs clears any field errors left over from the other mode.
        showValidation(null);
    }

    /**
     * Each field shows its message; an empty map clears them.
     */
    private void showValidation(Map<ValidationResponse, String> errors) {
        firstName.setError(errors != null ? errors.get(ValidationResponse.USER_NAME) : null);
        lastName.setError(errors != null ? errors.get(ValidationResponse.USER_SENAME) : null);
        email.setError(errors != null ? errors.get(ValidationResponse.USER_EMAIL) : null);
        password.setError(errors != null ? errors.get(ValidationResponse.USER_PASSWORD) : null);
        repeatPassword.setError(errors != null ? errors.get(ValidationResponse.USER_REPEAT_PASS) : null);
    }

    private void showError(String message) {
        error.setText(message);
        // A null or empty message hides the label, so showError(null) clears it.
        error.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * After a photo tap: granted opens the picker, otherwise the permission is asked once.
     */
    private void onReadPermission(Boolean granted) {
        // Only acts after a photo tap.
        if (!photoRequested) {
            return;
        }
        if (Boolean.TRUE.equals(granted)) {
            // The flag is cleared before the picker starts, so a later "granted" update does not
            // open it again.
            photoRequested = false;
            Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            // The chosen image comes back through onActivityResult, which passes it to the view
            // model.
            startActivityForResult(picker, RegistrationRepository.IMAGE_RESULT);
        } else if (!permissionAsked) {
            permissionAsked = true;
            // The user's answer is passed to the view model in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    RegistrationRepository.PERMISSION_REQUEST_CODE);
        } else {
            // A repeat refusal drops the tap. For example, on the first tap with the permission
            // denied, the dialog is requested. If the permission is still denied on a second tap,
            // permissionAsked is true, so the flag is just reset and no dialog appears.
            photoRequested = false;
        }
    }

    private void submit() {
        // Clears the previous server error before a new attempt.
        showError(null);
        // Only the email is trimmed; the names and passwords are passed exactly as typed.
        viewModel.makeValidation(firstName.getText().toString(), lastName.getText().toString(),
                email.getText().toString().trim(), password.getText().toString(), repeatPassword.getText().toString());
        // The result is read right after makeValidation. Email authorization runs only when that
        // value is null or empty.
        Map<ValidationResponse, String> errors = viewModel.getValidationLiveData().getValue();
        if (errors == null || errors.isEmpty()) {
            viewModel.makeEmailAuthorization();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.registration_facebook) {
            viewModel.handleFacebookClick(this);
        } else if (id == R.id.registration_google) {
            Intent googleIntent = viewModel.getGoogleIntent();
            // When the view model returns no Google intent, the tap does nothing.
            if (googleIntent != null) {
                startActivityForResult(googleIntent, RegistrationRepository.RC_SIGN_IN);
            }
        } else if (id == R.id.registration_twitter) {
            viewModel.handleTwitterClick(this);
        } else if (id == R.id.registration_sign_in_tab) {
            viewModel.changeEmailType(EmailType.SIGN_IN);
        } else if (id == R.id.registration_sign_up_tab) {
            viewModel.changeEmailType(EmailType.SIGN_UP);
        } else if (id == R.id.registration_photo) {
            photoRequested = true;
            viewModel.checkForReadPermission();
        } else if (id == R.id.registration_submit) {
            submit();
        } else if (id == R.id.registration_skip) {
            // Skip returns RESULT_CANCELED with no Intent. Only a successful registration gives
            // RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its code. This is how the RC_SIGN_IN and IMAGE_RESULT
        // responses reach the view model.
        viewModel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers go to the view model, which reports back through the permission
        // LiveData and so to onReadPermission.
        viewModel.handlePermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view model is released after the activity's own teardown.
        viewModel.destroy();
    }
}
