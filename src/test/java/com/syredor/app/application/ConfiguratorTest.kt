/*
 * Checks how the stored preferences pick and list backend endpoints: activeEndpoint and backend
 * for the current choice, and visibleConfigurator for the listed ones.
 */
package com.syredor.app.application

import android.content.Context
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfiguratorTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings = app.preferencesProvider!!.get()

    /** With nothing stored, the bundled config.json gives the endpoints and is kept. */
    @Test
    fun bundledConfigIsTheFallbackAndIsStored() {
        assertEquals("Production", settings.activeEndpoint.name)
        assertNotNull(settings.prefs.getString("configurator", null))
        settings.backend = "Beta"
        assertEquals("Beta", settings.activeEndpoint.name)
        // An unknown backend name falls back to Production.
        settings.backend = "Gone"
        assertEquals("Production", settings.activeEndpoint.name)
    }

    /** Restricted endpoints are listed only when a signed-in user is staff. */
    @Test
    fun restrictedEndpointsNeedAStaffUser() {
        // Read only for its effect, so the configuration is loaded and stored before the list is
        // checked.
        settings.activeEndpoint
        assertEquals(listOf("Production"), settings.visibleConfigurator.endpoints.map { it.name })
        settings.allUsers = setOf(UserId("u1"))
        // The flag is committed straight to u1's own user_settings_u1 file after u1 joins
        // allUsers.
        app.getSharedPreferences("user_settings_u1", Context.MODE_PRIVATE).edit().putBoolean("zxcvbn", true).commit()
        assertEquals(listOf("Production", "Beta"), settings.visibleConfigurator.endpoints.map { it.name })
    }
}
