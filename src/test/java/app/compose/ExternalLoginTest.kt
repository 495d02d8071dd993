package app.compose

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J30: the page's app.goExternalLogin opens the identity page; its fmappauth: callback goes back to the page as didExternalLogin. */
@RunWith(RobolectricTestRunner::class)
class ExternalLoginTest {
    private val screen = MainScreen()

    @After
    fun close() = screen.close()

    @Test
    fun externalLoginComesBackToThePage() {
        screen.start().signIn()
        screen.page.goExternalLogin("{\"url\":\"https://idp.example/login?client=syredor\"}")
        screen.idle()
        assertEquals("https://idp.example/login?client=syredor", shadowOf(screen.activity).nextStartedActivity.dataString)
        assertTrue(screen.activity.webauthnAborted)

        screen.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("fmappauth:/sso/done?code=abc&state=7")))
        assertEquals("FM.doAction('didExternalLogin', {\"path\":\"/sso/done\",\"params\":{\"code\":\"abc\",\"state\":\"7\"}});",
            screen.scripts.last())
        assertFalse(screen.activity.webauthnAborted)
    }
}
