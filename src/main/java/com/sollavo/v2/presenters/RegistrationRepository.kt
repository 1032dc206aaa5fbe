/*
 * Runs sign-in and sign-up for a registration screen through Facebook, Google, Twitter or e-mail
 * with password. Each provider's result becomes a JSON object under the shared JSON_FIELD_* keys
 * and goes to RegistrationManager, and the outcome flows back to the UI through LiveData. The host
 * must call setupSocialNetworks before the Facebook or Google flows, and it must forward its
 * onActivityResult here, because Google, image-picker, Facebook and Twitter results all arrive
 * there. For e-mail, makeValidation stores the typed fields that makeEmailAuthorization later
 * reads, and emailType decides whether a login or a register request is built. Twitter calls are
 * signed with an OAuth 1.0 HMAC-SHA1 header built in this class.
 */
package com.sollavo.v2.presenters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Patterns
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.core.utils.SocialNetworksHelper
import com.sollavo.v2.activities.RegistrationActivity
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.v2.rc.R
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.Key
import java.security.SecureRandom
import java.util.HashMap
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * If clientFeaturesModel is null, isLoginAvailableWithType reports every type, EMAIL included, as
 * unavailable. The class is its own FacebookCallback, so configureFacebook registers this
 * instance, and Facebook outcomes arrive in onSuccess, onCancel and onError below.
 */
class RegistrationRepository(private val registrationManager: RegistrationManager, private val clientFeaturesModel: ClientFeaturesModel?) : FacebookCallback<LoginResult> {
    /**
     * Set when the user picks a picture (IMAGE_RESULT in onActivityResult). While it is non-null,
     * e-mail registration uploads the image first and registers with the uploaded id.
     */
    var imagePath: Uri? = null
    /**
     * Created only when the Facebook SDK is initialized. While it stays null, Facebook results
     * passed to onActivityResult are silently dropped by the safe call.
     */
    private var callbackManager: CallbackManager? = null
    internal var profileTracker: ProfileTracker? = null
    private var loginManager: LoginManager? = null
    /**
     * Defaults to SIGN_IN. It decides which extra checks makeValidation runs and whether
     * makeEmailAuthorization sends "login" or "register".
     */
    private var emailType = EmailType.SIGN_IN
    var mGoogleSignInClient: GoogleSignInClient? = null
    private val _errorUserLiveData = MutableLiveData<String>()
    val errorUserLiveData: LiveData<String>
        get() = _errorUserLiveData
    /**
     * Written with postValue because RegistrationHandler and OkHttp callbacks may run off the main
     * thread. The Boolean may be null if the handler passes null.
     */
    private val _registrationLiveData = MutableLiveData<Boolean>()
    val registrationLiveData: LiveData<Boolean>
        get() = _registrationLiveData
    /**
     * Written with setValue in onActivityResult, which the activity calls on the main thread.
     */
    private val _imagePathHolder = MutableLiveData<Bitmap>()
    val imagePathHolder: LiveData<Bitmap>
        get() = _imagePathHolder

    /*fields for different social networks*/
    /*twitter fields*/
    private var twitterToken: String? = null
    private var twitterTokenSecret: String? = null
    private var twitterAuthClient: TwitterAuthClient? = null
    private var twitterLoginButton: TwitterLoginButton? = null
    internal var isSkipAvailable = false

    /**
     * Filled by makeValidation and read by makeEmailAuthorization. userEmail also identifies the
     * profile-image upload.
     */
    var userEmail: String = ""
    var userName: String = ""
    var userSename: String = ""
    var userPassword: String = ""
    var userPassword2: String = ""

    fun setupSocialNetworks(context: Context) {
        configureFacebook()
        configureGoogle(context)
    }

    private fun configureFacebook() {
        if (SocialNetworksHelper.isFacebookInitialized()) {
            callbackManager = CallbackManager.Factory.create()
            loginManager = LoginManager.getInstance()
            loginManager?.registerCallback(callbackManager, this)
        }
    }

    /**
     * Does nothing if Facebook was not initialized. Otherwise the result returns through the
     * host's onActivityResult to callbackManager and then to onSuccess.
     */
    fun handleFacebookClick(activity: Activity) {
        loginManager?.logInWithReadPermissions(activity, listOf("email", "public_profile"))
    }

    /**
     * requestEmail makes the returned account carry an e-mail. onActivityResult expects the
     * sign-in result under RC_SIGN_IN.
     */
    private fun configureGoogle(context: Context) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
    }

    /**
     * Flow: authorize, keep the session token and secret, then call verify_credentials to get the
     * e-mail and name, which the session itself lacks.
     */
    fun handleTwitterClick(activity: Activity) {
        getTwitterAuthClient().authorize(activity, object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                if (session != null) {
                    Log.d("RegistrationActivity", "TWITTER. Success authorization. Access token is " + session.userId.toString() + "\n")
                    // Both values must be stored before makeAdditionalTwitterRequest, because
                    // generateHeader and getSignature read them to sign that request.
                    twitterToken = (session.authToken as TwitterAuthToken).token
                    twitterTokenSecret = (session.authToken as TwitterAuthToken).secret
                    makeAdditionalTwitterRequest()
                }
            }

            override fun failure(e: TwitterException?) {
                Logger.logE("RegistrationActivity: failed to twitter authorize", e)
            }
        })
    }

    /**
     * Returns the type now in effect, so the caller can refresh the form from it.
     */
    fun setEmailLoginTypeChanged(newType: EmailType): EmailType {
        if (emailType != newType) emailType = newType
        return emailType
    }

    fun setSkipAvailable(isAvailable: Boolean) {
        isSkipAvailable = isAvailable
    }

    enum class LoginType {
        FACEBOOK, TWITTER, GOOGLE, EMAIL
    }

    /**
     * Only the three social buttons are reported; EMAIL is left out of the map.
     */
    fun checkForButtonsVisibility() = mapOf(LoginType.FACEBOOK to isLoginAvailableWithType(LoginType.FACEBOOK),
            LoginType.GOOGLE to isLoginAvailableWithType(LoginType.GOOGLE),
            LoginType.TWITTER to isLoginAvailableWithType(LoginType.TWITTER))

    /**
     * Each social type needs its credentials present in clientFeaturesModel. For example,
     * twitterKeys with a key but an empty secret gives false for TWITTER.
     */
    private fun isLoginAvailableWithType(type: LoginType?): Boolean {
        var isAvailable = false
        if (clientFeaturesModel != null && type != null) {
            when (type) {
                LoginType.FACEBOOK -> isAvailable = !(TextUtils.isEmpty(clientFeaturesModel.facebookApplicationId))
                LoginType.TWITTER -> isAvailable = clientFeaturesModel.twitterKeys != null
                        && !((TextUtils.isEmpty(clientFeaturesModel.twitterKeys.twitterKey)
                        || TextUtils.isEmpty(clientFeaturesModel.twitterKeys.twitterSecret)))
                LoginType.GOOGLE -> isAvailable = !(TextUtils.isEmpty(clientFeaturesModel.googleAppIdKey))
                LoginType.EMAIL -> isAvailable = true
            }
        }
        return isAvailable
    }

    /**
     * Lazily creates one client, with a double-checked lock on the activity class so concurrent
     * callers don't create two. A client is created only when Twitter keys are configured.
     */
    private fun getTwitterAuthClient(): TwitterAuthClient {
        if (isLoginAvailableWithType(LoginType.TWITTER) && twitterAuthClient == null) {
            synchronized(RegistrationActivity::class.java) {
                if (twitterAuthClient == null) twitterAuthClient = TwitterAuthClient()
            }
        }
        return twitterAuthClient!!
    }

    /**
     * The URL passed to generateHeader has no query string, but generateHeader puts
     * include_email=true into the signed parameters. The query parameter added here must stay
     * equal to that value, or the signature will not match.
     */
    private fun makeAdditionalTwitterRequest() {
        val client = OkHttpClient.Builder().build()
        val urlBuilder = HttpUrl.parse("https://api.twitter.com/1.1/account/verify_credentials.json")!!.newBuilder()
        urlBuilder.addQueryParameter("include_email", "true")
        val requestBuild = Request.Builder()
                .addHeader("User-Agent", "OAuth gem v0.4.4")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Authorization", generateHeader("GET", "https://api.twitter.com/1.1/account/verify_credentials.json"))
                .addHeader("Host", "api.twitter.com")
                .url(urlBuilder.build())
                .build()
        client.newCall(requestBuild).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Logger.logD("RegistrationActivity: TWITTER verify credentials response: FAILED", e)
            }

            // Runs on an OkHttp background thread, which is why the registration result is posted
            // rather than set.
            override fun onResponse(call: Call?, response: Response) {
                if (!response.isSuccessful) {
                    Logger.logD("RegistrationActivity: TWITTER verify credentials response: FAILED " + response.code())
                    return
                }
                val responseString = response.body()!!.string()
                val result = JSONObject()
                try {
                    val obj = JSONObject(responseString)
                    val name = obj.optString("name")
                    // The name is split on whitespace, so "Ada King Lovelace" gives first "Ada"
                    // and last "King", and the third word is dropped. An empty name splits to one
                    // empty string, giving first name "" and last name "unknown".
                    val split = name.split(Regex("\\s+"))
                    result.put(JSON_FIELD_EMAIL, obj.optString("email"))
                    result.put(JSON_FIELD_TOKEN, twitterToken)
                    result.put(JSON_FIELD_FIRST_NAME, if (split.isNotEmpty()) split[0] else "unknown")
                    result.put(JSON_FIELD_LAST_NAME, if (split.size > 1) split[1] else "unknown")
                    result.put(JSON_FIELD_PICTURE, obj.optString("profile_image_url"))
                    sendRegistrationRequest(LoginType.TWITTER, result)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Logger.logD("RegistrationActivity: TWITTER verify credentials response: SUCCESS")
            }
        })
    }

    /**
     * Used only for e-mail accounts. With a picked image, the upload runs first and register runs
     * only in onSuccess, so a failed upload sends no registration and posts nothing to
     * registrationLiveData.
     */
    private fun sendAdditionalImage(additional: JSONObject) {
        if (imagePath != null) {
            val uploader = FilesUploader(FilesUploader.Type.EMAIL_IMAGE, object : FilesUploader.OnResponseListener {
                override fun onFailure() {
                    Logger.logD("RegistrationRepository: FAILED to uploaded user profile image")
                }

                override fun onSuccess(response: Response) {
                    // The upload response body serves as the picture id. A null body registers
                    // with an empty id.
                    val id = response.body()?.string() ?: ""
                    val accountAction = additional.optString(JSON_FIELD_ACCOUNT_ACTION)
                    Logger.logD("RegistrationRepository: Image uploaded successfully")
                    registrationManager.register("email",
                            additional.optString(JSON_FIELD_EMAIL),
                            additional.optString(JSON_FIELD_TOKEN),
                            additional.optString(JSON_FIELD_FIRST_NAME),
                            additional.optString(JSON_FIELD_LAST_NAME),
                            id,
                            accountAction,
                            object: RegistrationManager.RegistrationHandler{
                                override fun onCompletion(isSuccess: Boolean?) {
                                    _registrationLiveData.postValue(isSuccess)
                                }
                            }
                    )
                }
            })

            // The picked image is uploaded under the e-mail the user typed.
            uploader.sendBitmap(imagePath, userEmail)
        } else registrationManager.register("email", additional.optString(JSON_FIELD_EMAIL), additional.optString(JSON_FIELD_TOKEN),
                additional.optString(JSON_FIELD_FIRST_NAME), additional.optString(JSON_FIELD_LAST_NAME), "",
                additional.optString(JSON_FIELD_ACCOUNT_ACTION), object : RegistrationManager.RegistrationHandler {
            override fun onCompletion(isSuccess: Boolean?) { _registrationLiveData.postValue(isSuccess) }
        })

    }

    /**
     * Maps the type to the provider string the server expects. E-mail goes through the
     * image-upload path with its account action, while social types send their picture URL
     * directly. The user is stored locally right after the call starts, so it is kept even if the
     * server later reports failure.
     */
    private fun sendRegistrationRequest(type: LoginType?, additional: JSONObject) {
        val wrappedType =
                when (type) {
                    LoginType.FACEBOOK -> "facebook"
                    LoginType.TWITTER -> "twitter"
                    LoginType.GOOGLE -> "google"
                    LoginType.EMAIL -> "email"
                    else -> "unknown"
                }
        Logger.logD("RegistrationActivity: Send Log In data with type $wrappedType to server")

        if (type == LoginType.EMAIL) sendAdditionalImage(additional)
        else registrationManager.register(wrappedType,
                additional.optString(JSON_FIELD_EMAIL),
                additional.optString(JSON_FIELD_TOKEN),
                additional.optString(JSON_FIELD_FIRST_NAME),
                additional.optString(JSON_FIELD_LAST_NAME),
                additional.optString(JSON_FIELD_PICTURE),
                object: RegistrationManager.RegistrationHandler{
                    override fun onCompletion(isSuccess: Boolean?) {
                        _registrationLiveData.postValue(isSuccess)
                    }
                })
        Logger.logD("RegistrationActivity: Store User data")
        // An e-mail user's token is the password, so the stored user keeps it empty.
        val withoutToken = JSONObject(additional.toString()).put(JSON_FIELD_TOKEN, "")
        PreferenceSettings.getInstance().storeUser((if (type == LoginType.EMAIL) withoutToken else additional).toString())
        // The token-less copy is stored as the e-mail user for every login type.
        // makeEmailAuthorization later reuses it as the base for a SIGN_IN request.
        PreferenceSettings.getInstance().storeEmailUser(withoutToken.toString())
    }

    /**
     * Routes results by request code: RC_SIGN_IN goes to Google, IMAGE_RESULT to the picker, and
     * every other code to Facebook and Twitter. RC_SIGN_IN and IMAGE_RESULT therefore must not
     * clash with codes those SDKs use.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            //Google
            RC_SIGN_IN -> try {
                val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                // getResult throws ApiException when sign-in failed or was cancelled. That is
                // caught below and only logged.
                val googleAcc = account.getResult(ApiException::class.java)
                if (googleAcc != null) {
                    val params = JSONObject()
                    try {
                        params.put(JSON_FIELD_EMAIL, googleAcc.email)
                        // The Google account id is sent in the token field.
                        params.put(JSON_FIELD_TOKEN, googleAcc.id)
                        params.put(JSON_FIELD_FIRST_NAME, googleAcc.givenName)
                        params.put(JSON_FIELD_LAST_NAME, googleAcc.familyName)
                        params.put(JSON_FIELD_PICTURE, googleAcc.photoUrl)
                        sendRegistrationRequest(LoginType.GOOGLE, params)
                    } catch (e: JSONException) {
                        Logger.logE("RegistrationActivity: cannot put google data to JSON", e)
                    }
                }
            } catch (e: ApiException) {
                Logger.logE("RegistrationActivity: Cannot get Google SignIn Account", e)
            }
            //Image
            IMAGE_RESULT -> {
                if (data != null) {
                    val contentURI = data.data!!
                    imagePath = contentURI
                    val inputStream = SollavoApplication.getAppContext().contentResolver.openInputStream(contentURI)
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    // The bitmap is only for previewing the image. The upload later re-reads the
                    // image from imagePath.
                    _imagePathHolder.value = bitmap
                    inputStream?.close()
                    Logger.logD("RegistrationRepository: Image selected")
                }
            }
            //Facebook
            else -> {
                // Every other code goes to Facebook's manager. Twitter gets it only when keys
                // exist and the code matches its client's request code.
                callbackManager?.onActivityResult(requestCode, resultCode, data)
                if (isLoginAvailableWithType(LoginType.TWITTER) && requestCode == getTwitterAuthClient().getRequestCode()) {
                    getTwitterAuthClient().onActivityResult(requestCode, resultCode, data)
                }
                if (twitterLoginButton != null) {
                    twitterLoginButton!!.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    fun destroy() {
        // The Twitter authorization is cancelled only inside the profileTracker branch, so it is
        // skipped whenever no tracker was set.
        if (SocialNetworksHelper.isSuccessInit()) {
            if (profileTracker != null) {
                profileTracker!!.stopTracking()
                if (isLoginAvailableWithType(LoginType.TWITTER)) twitterAuthClient!!.cancelAuthorize()
            }
        }
    }

    //region FACEBOOK methods
    override fun onSuccess(loginResult: LoginResult?) {
        // Asks the Graph API for the user's fields. The requested names first_name, last_name,
        // email and picture match the JSON_FIELD_* keys, so the response object passes through
        // with only the token and picture changed.
        if (loginResult != null) {
            val request = GraphRequest.newMeRequest(
                    loginResult.accessToken
            ) { jsonObject, response ->
                Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Graph request onComplete. GraphObject: " + jsonObject.toString())
                val token = response.request.accessToken!!.token
                Logger.logD("RegistrationActivity: Success authorization. Access token received")
                // Without a token the server cannot check the account, so the flow stops here with
                // only a log entry.
                if (!TextUtils.isEmpty(token)) {
                    try {
                        jsonObject.put(JSON_FIELD_TOKEN, token)
                        // Flattens {"picture":{"data":{"url":U}}} to "picture":U, so the field
                        // holds a URL as it does for other providers. If this throws, the request
                        // is still sent with whatever was put.
                        jsonObject.put(JSON_FIELD_PICTURE, jsonObject.optJSONObject(JSON_FIELD_PICTURE).optJSONObject("data").optString("url"))
                    } catch (e: Exception) {
                        Logger.logE("RegistrationActivity:Cannot put token", e)
                    }
                    sendRegistrationRequest(LoginType.FACEBOOK, jsonObject)
                } else {
                    Logger.logE("RegistrationActivity: Facebook login: GraphRequest User's token is empty. Cannot continue")
                }
            }
            val parameters = Bundle()
            parameters.putString("fields", "id, first_name, last_name, picture, email")
            request.parameters = parameters
            request.executeAsync()
        }
    }

    override fun onCancel() {
        Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Cancel authorization")
    }

    override fun onError(error: FacebookException?) {
        Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Authorization error", error)
    }

    //endregion

    enum class EmailType{
        SIGN_IN, SIGN_UP
    }

    /**
     * Call after makeValidation, which fills the user fields. SIGN_IN starts from the stored
     * e-mail user, so earlier names and picture carry over, then overlays password, e-mail and
     * "login". SIGN_UP builds a fresh "register" object with an empty picture.
     */
    fun makeEmailAuthorization() {
        try {
            var params: JSONObject
            if (emailType == EmailType.SIGN_IN) {
                params = PreferenceSettings.getInstance().emailUser ?: JSONObject()
                params.put(JSON_FIELD_TOKEN, userPassword)
                params.put(JSON_FIELD_EMAIL, userEmail)
                params.put(JSON_FIELD_ACCOUNT_ACTION, "login")
            } else {
                params = JSONObject()
                params.put(JSON_FIELD_EMAIL, userEmail)
                params.put(JSON_FIELD_TOKEN, userPassword)
                params.put(JSON_FIELD_FIRST_NAME, userName)
                params.put(JSON_FIELD_LAST_NAME, userSename)
                params.put(JSON_FIELD_PICTURE, "")
                params.put(JSON_FIELD_ACCOUNT_ACTION, "register")
            }
            sendRegistrationRequest(LoginType.EMAIL, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The typed values are stored before any check, so makeEmailAuthorization sees them even when
     * errors come back. The map links each bad field to a localized message, and an empty map
     * means valid. Name, surname and repeat-password checks apply only to SIGN_UP.
     */
    fun makeValidation(name: String, seName: String, email: String, password: String, repeatPassword: String): Map<ValidationResponse, String> {
        userName = name
        userSename = seName
        userEmail = email
        userPassword = password
        userPassword2 = repeatPassword
        val errors = HashMap<ValidationResponse, String>()
        if(emailType == EmailType.SIGN_UP) {
            if (TextUtils.isEmpty(name)) errors.put(ValidationResponse.USER_NAME, LocaleUtils.getInstance().getString(R.string.registration_error_name))
            if (TextUtils.isEmpty(seName)) errors.put(ValidationResponse.USER_SENAME, LocaleUtils.getInstance().getString(R.string.registration_error_sename))
            if (!TextUtils.equals(password, repeatPassword)) errors.put(ValidationResponse.USER_REPEAT_PASS, LocaleUtils.getInstance().getString(R.string.registration_error_repeat_password))
        }
        val emailErrorRes = validateEmail(email)
        if (!TextUtils.isEmpty(emailErrorRes)) {
            errors[ValidationResponse.USER_EMAIL] = emailErrorRes
        }
        // Only the first matching password rule is reported. An empty password gives "password",
        // 31 characters give "large", 5 give "short", and 6 to MAX_PASS_LENGTH characters pass.
        if (TextUtils.isEmpty(password)) errors.put(ValidationResponse.USER_PASSWORD, LocaleUtils.getInstance().getString(R.string.registration_error_password))
        else if(password.length > MAX_PASS_LENGTH) errors.put(ValidationResponse.USER_PASSWORD, LocaleUtils.getInstance().getString(R.string.registration_error_password_large))
        else if(password.length < 6) errors.put(ValidationResponse.USER_PASSWORD, LocaleUtils.getInstance().getString(R.string.registration_error_password_short))

        return errors
    }

    /**
     * Returns the localized message, or "" when the address is valid. -1 marks that no error was
     * found.
     */
    private fun validateEmail(email: String?): String {
        var errorId = -1
        if (TextUtils.isEmpty(email)) errorId = R.string.email_cant_be_empty
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) errorId = R.string.email_not_valid
        return if (errorId != -1) LocaleUtils.getInstance().getString(errorId) else ""
    }

    fun checkForReadPermission() = ContextCompat.checkSelfPermission(SollavoApplication.getAppContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        return when (requestCode) {
            // True only for PERMISSION_REQUEST_CODE with every permission granted. An empty array,
            // as on a cancelled request, gives false.
            PERMISSION_REQUEST_CODE -> grantResults.isNotEmpty() && !grantResults.any { it != PackageManager.PERMISSION_GRANTED }
            else -> false
        }
    }

    /**
     * Makes a random 128-bit key for AL, seeded from SecureRandom.
     */
    fun generateSecretKey(): SecretKey? {
        val rand = SecureRandom()
        val keyGenerator = KeyGenerator.getInstance(AL)
        keyGenerator?.init(128, rand)
        return keyGenerator?.generateKey()
    }

    private fun generateSomeKey(ivKey: SecretKey): Key {
        return SecretKeySpec(ivKey.encoded, getAlgorithm())
    }

    private fun getAlgorithm(): String {
        return AL + getChar() + GO + getChar() + RITHM
    }

    private fun getChar(): String {
        return "/"
    }

    private fun encrypt(baseString: String): String {
        if (TextUtils.isEmpty(baseString)) return ""
        val secretKey = generateSecretKey()!!
        val keySpec = generateSomeKey(secretKey)
        val cipher = Cipher.getInstance(getAlgorithm())
        val iv = ByteArray(cipher.blockSize)
        val ivParamSpec = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpec)
        val charset = Charset.forName("utf-8")
        return Base64.encodeToString(cipher.doFinal(baseString.toByteArray(charset)), Base64.DEFAULT)
    }

    /**
     * Builds an OAuth 1.0 Authorization header. The signed parameters are listed in alphabetical
     * order and include the include_email query parameter. The timestamp is in whole seconds, and
     * oauth_token is left out while no Twitter token exists. Any failure returns an empty header.
     */
    private fun generateHeader(httpMethod: String, stringUrl: String): String {
        val dataStore = SollavoDataStore.getInstance()
        val socialKeys = dataStore.clientFeatures.twitterKeys
        val key = socialKeys.twitterKey
        val token = twitterToken
        val nonce = UUID.randomUUID().toString()
        val timeStamp = (System.currentTimeMillis() / 1000).toString()

        try {
            val signString = StringBuilder()
            signString.append("include_email").append("=").append("true")
            signString.append("&").append("oauth_consumer_key").append("=").append(key)
            signString.append("&").append("oauth_nonce").append("=").append(nonce)
            signString.append("&").append("oauth_signature_method").append("=").append("HMAC-SHA1")
            signString.append("&").append("oauth_timestamp").append("=").append(timeStamp)
            // This "&" sits before oauth_token, or before oauth_version when there is no token,
            // keeping the ordering ...timestamp&oauth_token=T&oauth_version=1.0.
            signString.append("&")
            if (!TextUtils.isEmpty(token)) {
                signString.append("oauth_token").append("=").append(token)
                signString.append("&")
            }
            signString.append("oauth_version").append("=").append("1.0")
            val signature = getSignature(httpMethod, stringUrl, signString.toString())
            val builder = StringBuilder()
            builder.append("OAuth ")
            builder.append("oauth_consumer_key").append("=\"").append(key).append("\",")
            builder.append("oauth_signature_method").append("=\"").append("HMAC-SHA1").append("\",")
            builder.append("oauth_timestamp").append("=\"").append(timeStamp).append("\",")
            builder.append("oauth_nonce").append("=\"").append(nonce).append("\",")
            builder.append("oauth_version").append("=\"").append("1.0").append("\",")
            builder.append("oauth_signature").append("=\"").append(signature).append("\"")
            // The token comes last in the header. Only the signed string needs the sorted order.
            if (!TextUtils.isEmpty(token)) builder.append(",oauth_token").append("=\"").append(token).append("\"")
            return builder.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Returns an empty string if encoding fails.
     */
    private fun encodeUrl(url: String): String {
        var encoded = ""
        try {
            encoded = URLEncoder.encode(url, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return encoded
    }

    @Throws(Exception::class)
    private fun getSignature(httpMethod: String, stringUrl: String, initData: String): String {
        val dataStore = SollavoDataStore.getInstance()
        val socialKeys = dataStore.clientFeatures.twitterKeys
        val secretKey = socialKeys.twitterSecret
        var tokenSecret = twitterTokenSecret
        if (tokenSecret == null) tokenSecret = ""

        val stringBuilder = StringBuilder()
        stringBuilder.append(httpMethod).append("&")
        stringBuilder.append(encodeUrl(stringUrl)).append("&")
        stringBuilder.append(encodeUrl(initData))
        println("Stirng for oauth_signature generation:$stringBuilder")
        val secrets = encodeUrl(secretKey) + "&" + encodeUrl(tokenSecret)

        val secret = SecretKeySpec(secrets.toByteArray(Charset.forName("UTF-8")), "HmacSHA1")
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(secret)
        val digest = mac.doFinal(stringBuilder.toString().toByteArray(Charset.forName("UTF-8")))
        val signature = Base64.encodeToString(digest, Base64.NO_WRAP)
        return encodeUrl(signature.replace("\r\n", ""))
    }

    /**
     * Keys of the error map that makeValidation returns, one per form field.
     */
    enum class ValidationResponse{
        USER_NAME, USER_SENAME, USER_EMAIL, USER_PASSWORD, USER_REPEAT_PASS
    }

    companion object{
        const val GO = "CBC"
        const val AL = "AES"
        /**
         * Upper bound for passwords in makeValidation; the lower bound of 6 is written inline
         * there.
         */
        const val MAX_PASS_LENGTH = 30
        const val RITHM = "PKCS5Padding"
        /**
         * Request codes that onActivityResult and handlePermissionsResult dispatch on.
         */
        const val RC_SIGN_IN = 158
        const val IMAGE_RESULT = 159
        const val PERMISSION_REQUEST_CODE = 160
        const val JSON_FIELD_ACCOUNT_ACTION = "accountAction"
        /**
         * Shared keys for every provider's JSON. The Facebook Graph fields use the same names, so
         * its response needs no renaming.
         */
        const val JSON_FIELD_EMAIL = "email"
        const val JSON_FIELD_TOKEN = "token"
        const val JSON_FIELD_FIRST_NAME = "first_name"
        const val JSON_FIELD_LAST_NAME = "last_name"
        const val JSON_FIELD_PICTURE = "picture"
    }
}
