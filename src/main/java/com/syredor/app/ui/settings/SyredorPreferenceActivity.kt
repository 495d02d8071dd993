/*
 * Hosts a settings screen for one user. The user id and screen type are read from intent extras,
 * and for screen type 1 a DeviceSettingsFragment for that user is added to the settings container.
 * An activity result handler is registered before super.onCreate, and content visibility follows
 * the lock screen base class through the showContent and hideContent overrides.
 */
package com.syredor.app.ui.settings

import app.ui.actions.OnClickDispatcher
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.commit
import com.syredor.app.R
import com.syredor.jmap.models.core.UserId
import app.devicesettings.DeviceSettingsFragment
import io.sentry.config.k0
import app.lock2.LockScreenActivity
import result.ResultContract
import app.webview2.ActivityResultHandler

class SyredorPreferenceActivity : LockScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val contract = ResultContract(3)

        // Registration happens before super.onCreate, ahead of all other setup in this method.
        registerActivityResult(ActivityResultHandler(this, 3), contract)

        super.onCreate(savedInstanceState)

        val appSettings = appSettingsProvider.get()
        k0(appSettings, null)

        setContentView(R.layout.activity_settings)
        LockScreenActivity.applyInsets(this)

        // Defaults to 1, so an intent without EXTRA_SCREEN opens the device settings screen.
        val screen = intent.getIntExtra("EXTRA_SCREEN", 1)

        val toolBar = findViewById<Toolbar>(R.id.settings_toolbar)
        toolBar.setNavigationOnClickListener(OnClickDispatcher(this, 0))

        // A missing user id throws IllegalArgumentException before any fragment is created.
        val userIdString = intent.getStringExtra("EXTRA_USER_ID") ?: throw IllegalArgumentException()

        val userId = UserId(userIdString)

        when {
            // On recreation the fragment manager restores the fragment it already holds, so adding
            // another would duplicate it.
            savedInstanceState != null -> {
                // Do nothing here!
            }

            // Screen 1 is the only accepted value; any other value throws below.
            screen == 1 -> {
                val preferenceFragment = DeviceSettingsFragment()
                preferenceFragment.setUserId(userId)

                supportFragmentManager.commit {
                    add(R.id.settings_container, preferenceFragment)
                }
            }

            else -> throw IllegalArgumentException("Illegal screen type: $screen")
        }
    }

    override fun showContent() {
        super.showContent()
        findViewById<View>(R.id.content_view).visibility = View.VISIBLE
    }

    override fun hideContent() {
        super.hideContent()
        findViewById<View>(R.id.content_view).visibility = View.INVISIBLE
    }
}
