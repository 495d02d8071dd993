/*
 * Base class for settings screens whose values are stored per user. The user id travels in the
 * fragment arguments under "EXTRA_USER_ID", written by setUserId. onCreatePreferences reads it
 * back to pick that user's preferences file, so setUserId must run before the preferences are
 * created. onAttach fills both preference stores from the application component, so they can only
 * be read after attach. On each resume the subclass's getTitle is shown in the settings toolbar.
 */
package app.ui.actions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.n0
import app.di.AppComponent
import com.syredor.app.R
import com.syredor.app.ui.settings.SyredorPreferenceActivity
import com.syredor.jmap.models.core.UserId
import components.PreferenceReader
import preference.BasePreferenceFragment
import providers.MoshiProvider

abstract class BaseSettingsFragment : BasePreferenceFragment() {

    @JvmField
    val lazyHolder = lazy(n0(this, 1))
    val userIdLazy: Lazy<UserId> = lazy { lazyHolder.value as UserId }
    lateinit var devicePreferenceStore: MoshiProvider
    lateinit var sharedPreferenceStore: MoshiProvider
    @JvmField
    var resultIntent: Intent = Intent()

    abstract fun getTitle(): String

    override fun onResume() {
        super.onResume()
        // The title is set only under SyredorPreferenceActivity; other hosts keep their toolbar
        // unchanged.
        val act = activity as? SyredorPreferenceActivity
        act?.let {
            val title = getTitle()
            val toolbar = it.findViewById<Toolbar>(R.id.settings_toolbar)
            toolbar.title = title
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A missing id throws, so a fragment created without setUserId fails at this point.
        val userId = arguments?.getString("EXTRA_USER_ID")
            ?: throw IllegalArgumentException("Must have EXTRA_USER_ID")
        preferenceManager.apply {
            // Each user gets a separate preferences file, named "user_settings_" followed by the
            // raw id.
            // Setting the name also drops the preferences opened under the previous one.
            sharedPreferencesName = "user_settings_${UserId(userId).rawValue}"
        }
    }

    /**
     * Reuses the existing arguments bundle, or attaches a new one first. Writing the id after
     * setArguments still takes effect because the attached Bundle is this same object.
     */
    fun setUserId(userId: UserId) {
        (arguments ?: Bundle()).apply {
            setArguments(this)
            putString("EXTRA_USER_ID", userId.rawValue)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context must provide a component that is an AppComponent, or the cast throws; the
        // two lateinit stores stay unset until this runs.
        val appComponent = PreferenceReader.fromContext(context).getComponent() as AppComponent
        devicePreferenceStore = MoshiProvider.from(appComponent.devicePreferenceStoreProvider)
        sharedPreferenceStore = MoshiProvider.from(appComponent.sharedPreferenceStoreProvider)
    }
}
