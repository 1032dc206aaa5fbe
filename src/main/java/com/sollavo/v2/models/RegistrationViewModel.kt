/*
 * Connects the registration screen to RegistrationRepository. Each action method forwards its
 * arguments to the repository. Where the repository returns a value, that value is stored in one
 * of this class's own MutableLiveData, which the screen observes through read-only getters. Image,
 * registration and error user data are not held here. Their getters hand out the repository's own
 * LiveData, so those values change only when the repository posts them.
 */
package com.sollavo.v2.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.v2.presenters.RegistrationRepository
import com.sollavo.v2.presenters.RegistrationRepository.EmailType
import com.sollavo.v2.presenters.RegistrationRepository.LoginType
import com.sollavo.v2.presenters.RegistrationRepository.ValidationResponse

class RegistrationViewModel(private val registrationRepository: RegistrationRepository) {

    /**
     * Each of these is written only by the methods below and exposed as LiveData. Assigning value
     * means those methods must be called on the main thread.
     */
    private val _skipLiveData = MutableLiveData<Boolean>()
    private val _permissionLiveData = MutableLiveData<Boolean>()
    private val _socialVisibilityLiveData = MutableLiveData<Map<LoginType, Boolean>>()
    private val _validationLiveData = MutableLiveData<Map<ValidationResponse, String?>>()
    private val _emailTypeLiveData = MutableLiveData<RegistrationRepository.EmailType>()

    fun setupSocialNetworks(context: Context) {
        registrationRepository.setupSocialNetworks(context)
    }

    fun checkForReadPermission() {
        _permissionLiveData.value = registrationRepository.checkForReadPermission()
    }

    fun checkForButtonsVisibility() {
        _socialVisibilityLiveData.value = registrationRepository.checkForButtonsVisibility()
    }

    /**
     * Only forwards the result; none of this class's LiveData changes here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        registrationRepository.onActivityResult(requestCode, resultCode, data)
    }

    fun handleFacebookClick(activity: Activity){
        registrationRepository.handleFacebookClick(activity)
    }

    fun handleTwitterClick(activity: Activity) {
        registrationRepository.handleTwitterClick(activity)
    }

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Shares the LiveData with checkForReadPermission, so observers see whichever result
        // arrived last.
        _permissionLiveData.value = registrationRepository.handlePermissionsResult(requestCode, grantResults)
    }

    fun makeValidation(name: String, seName: String, email: String, password: String, repeatPassword: String) {
        // The whole map is replaced on each call, and any of its String values may be null.
        _validationLiveData.value = registrationRepository.makeValidation(name, seName, email, password, repeatPassword)
    }

    fun makeEmailAuthorization() {
        registrationRepository.makeEmailAuthorization()
    }

    fun changeEmailType(newType: EmailType) {
        // Publishes what the repository returns, not newType itself.
        _emailTypeLiveData.value = registrationRepository.setEmailLoginTypeChanged(newType)
    }

    fun setSkipAvailable(isAvailable: Boolean) {
        // The repository is updated before the LiveData, so an observer reacting to the new value
        // finds the repository already changed.
        registrationRepository.setSkipAvailable(isAvailable)
        _skipLiveData.value = isAvailable
    }

    fun destroy() {
        registrationRepository.destroy()
    }

    /**
     * Returns null while the repository has no mGoogleSignInClient.
     */
    fun getGoogleIntent() = registrationRepository.mGoogleSignInClient?.signInIntent

    fun imageLiveData(): LiveData<Bitmap> = registrationRepository.imagePathHolder

    fun getSkipLiveData() : LiveData<Boolean> = _skipLiveData

    fun getRegistrationLiveData(): LiveData<Boolean> = registrationRepository.registrationLiveData

    fun getErrorUserLiveData(): LiveData<String> = registrationRepository.errorUserLiveData

    fun getPermissionLiveData() : LiveData<Boolean> = _permissionLiveData

    fun getSocialVisibilityLiveData() : LiveData<Map<LoginType, Boolean>> = _socialVisibilityLiveData

    fun getValidationLiveData() : LiveData<Map<ValidationResponse, String?>> = _validationLiveData

    fun getEmailTypeLiveData() : LiveData<RegistrationRepository.EmailType> = _emailTypeLiveData
}
