/*
 * Robolectric tests that store a display name in a user's settings file, build that user's
 * shortcut icon, and check the icon's type and resource.
 */
package app.account

import android.content.Context
import android.graphics.drawable.Icon
import app.di.AppComponent
import app.push.cache.NotificationIconProvider
import com.syredor.app.R
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.PreferenceReader

/**
 * An account's launcher shortcut shows the first emoji of its display name, or the app icon
 * when the name has none.
 */
@RunWith(RobolectricTestRunner::class)
class ShortcutIconTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Takes the settings from the running application's graph, so the icon provider reads the
     * settings the app itself would use.
     */
    private val settings = (PreferenceReader.from(context).component() as AppComponent).preferenceProvider.get()

    private fun iconFor(displayName: String): Icon {
        // commit writes synchronously, so the name is stored before the provider reads it.
        context.getSharedPreferences("user_settings_u1000", Context.MODE_PRIVATE).edit()
            .putString("displayName", displayName).commit()
        // The user id must match the u1000 suffix of the settings file written above.
        return NotificationIconProvider(context, dagger.Lazy { settings })(UserId("u1000")) as Icon
    }

    @Test
    fun emojiInTheNameIsDrawn() {
        assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, iconFor("Ada \uD83C\uDF3B Example").type)
    }

    @Test
    fun plainNameGetsTheAppIcon() {
        val icon = iconFor("Ada Example")
        assertEquals(Icon.TYPE_RESOURCE, icon.type)
        assertEquals(R.mipmap.ic_launcher, icon.resId)
    }
}
