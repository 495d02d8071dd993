/*
 * Shows the authentication screen and sets its background, texts and buttons from a
 * BiometricResult. onCreate wires the buttons, then shows the state named by the extra_reason
 * intent extra. An extra that names no BiometricResult constant makes valueOf throw. Later retry
 * results arrive through onUnlockResult, which routes to the same showState. SUCCEEDED closes the
 * screen through finishSkippingLock. showContent also closes it whenever the lock check reports
 * the app as not locked.
 */
package com.syredor.app.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.lock.BiometricResult
import com.syredor.app.R
import coroutines.await
import lockscreen.BackPressCallback
import lockscreen.ButtonClickListener
import app.lock2.LockScreenActivity
import app.network.AppLogger
import util.Extensions

class AuthenticateActivity : LockScreenActivity() {
    /** The unlock use case, the settings and the credential launcher, as the unlock retry names them. */
    val appUnlocker get() = unlockAppUseCase
    val appSettings get() = preferenceStore
    val biometricPromptResult get() = unlockAppResultLauncher

    /** Shows the retry's result: success closes this screen, any other result is explained. */
    fun onUnlockResult(result: BiometricResult) = showState(result)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticate)
        LockScreenActivity.applyInsets(this)
        onBackPressedDispatcher.addCallback(this, BackPressCallback(0, true))
        // The two listeners differ only in their integer argument. The try-again button gets the
        // one built with 0. Both password buttons share the one built with 1, so pressing either
        // runs the same handler.
        val onClickListener = ButtonClickListener(this, 1)
        val onClickListener2 = ButtonClickListener(this, 0)
        val buttonTryAgain = findViewById<Button>(R.id.authenticate_try_again)
        // Every view lookup here and in showState is null-checked, so a layout lacking one of
        // these views is skipped rather than crashing.
        if (buttonTryAgain != null) {
            buttonTryAgain.setOnClickListener(onClickListener2)
        }
        val buttonUsePassword = findViewById<Button>(R.id.authenticate_use_password)
        if (buttonUsePassword != null) {
            buttonUsePassword.setOnClickListener(onClickListener)
        }
        val buttonUsePasswordBiometricChanged = findViewById<Button>(R.id.authenticate_use_password_biometric_changed)
        if (buttonUsePasswordBiometricChanged != null) {
            buttonUsePasswordBiometricChanged.setOnClickListener(onClickListener)
        }
        // Without a reason, show the regular authentication page
        showState(BiometricResult.valueOf(
            getIntent().getStringExtra("extra_reason") ?: BiometricResult.CANCELLED.name
        ))
    }
    override fun showContent() {
        super.showContent()
        // The lock check's result is awaited. If the app is no longer locked, there is nothing
        // left to authenticate, so the screen closes at once.
        if (!isAppLockedAppUseCase.get().await()) {
            AppLogger.logInfo(Extensions.logTag(this), "User is authenticated, so finish")
            finishSkippingLock()
        }
    }
    /**
     * Example: BIOMETRICS_LOCKED gives the dialog_background look with try-again and use-password
     * shown. BIOMETRICS_REMOVED gives the dialog_overlay look with only the biometric-changed
     * password button shown.
     */
    fun showState(biometricResult: BiometricResult) {
        when (biometricResult) {
            BiometricResult.SUCCEEDED -> finishSkippingLock()
            // Regular page: standard title and description, with try-again and use-password
            // visible. The biometric-changed button is hidden explicitly so it doesn't stay
            // visible after an earlier call took the other branch.
            BiometricResult.CANCELLED,
            BiometricResult.AUTHENTICATION_FAILED,
            BiometricResult.BIOMETRICS_LOCKED,
            BiometricResult.BIOMETRIC_UNKNOWN_ERROR,
            BiometricResult.INSECURE_DEVICE_MISSING_SCREEN_LOCK_SETTING,
            -> {
                // Each non-success branch sets the same six views, so the most recent showState
                // call alone decides what the screen shows.
                val contentView = findViewById<View>(R.id.content_view)
                if (contentView != null) {
                    contentView.setBackgroundColor(getColor(R.color.dialog_background))
                }
                val title = findViewById<TextView>(R.id.authenticate_title)
                if (title != null) {
                    title.setText(getString(R.string.authenticate_page_title))
                }
                val description = findViewById<TextView>(R.id.authenticate_description)
                if (description != null) {
                    description.setText(getString(R.string.authenticate_page_description))
                }
                val buttonTryAgain = findViewById<Button?>(R.id.authenticate_try_again)
                if (buttonTryAgain != null) {
                    buttonTryAgain.setVisibility(View.VISIBLE)
                }
                val buttonUsePassword = findViewById<Button?>(R.id.authenticate_use_password)
                if (buttonUsePassword != null) {
                    buttonUsePassword.setVisibility(View.VISIBLE)
                }
                val buttonUsePasswordBiometricChanged = findViewById<Button?>(R.id.authenticate_use_password_biometric_changed)
                if (buttonUsePasswordBiometricChanged != null) {
                    buttonUsePasswordBiometricChanged.setVisibility(View.GONE)
                }
            }
            // Biometrics changed: try-again and the plain password button are hidden. Only the
            // biometric-changed password button remains, and it runs the same listener as the
            // plain one.
            BiometricResult.ERROR_BIOMETRICS_CHANGED,
            BiometricResult.BIOMETRICS_MODIFIED,
            BiometricResult.BIOMETRICS_REMOVED,
            -> {
                val contentView = findViewById<View>(R.id.content_view)
                if (contentView != null) {
                    // The overlay colour here versus dialog_background in the other branch is the
                    // only background difference between the two looks.
                    contentView.setBackgroundColor(getColor(R.color.dialog_overlay))
                }
                val title = findViewById<TextView>(R.id.authenticate_title)
                if (title != null) {
                    title.setText(getString(R.string.authenticate_page_title_biometrics_changed))
                }
                val description = findViewById<TextView>(R.id.authenticate_description)
                if (description != null) {
                    description.setText(getString(R.string.authenticate_page_description_biometrics_changed))
                }
                val buttonTryAgain = findViewById<Button?>(R.id.authenticate_try_again)
                if (buttonTryAgain != null) {
                    buttonTryAgain.setVisibility(View.GONE)
                }
                val buttonUsePassword = findViewById<Button?>(R.id.authenticate_use_password)
                if (buttonUsePassword != null) {
                    buttonUsePassword.setVisibility(View.GONE)
                }
                val buttonUsePasswordBiometricChanged = findViewById<Button?>(R.id.authenticate_use_password_biometric_changed)
                if (buttonUsePasswordBiometricChanged != null) {
                    buttonUsePasswordBiometricChanged.setVisibility(View.VISIBLE)
                }
            }
        }
    }
}
