/*
 * Covers the external login round trip and whether the page is offered WebAuthn. goExternalLogin
 * opens the identity page and marks WebAuthn as aborted. The fmappauth: VIEW intent is turned into
 * a didExternalLogin action and clears that mark. The appCanWebauthn interface is registered only
 * when the PlayServicesOnDevice shadow is active.
 */
package app.compose

import app.bridge.MainScreen
import android.content.Intent
import android.net.Uri
import app.bridge.PlayServicesOnDevice
import app.webauthn.WebAuthnBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page's app.goExternalLogin opens the identity page; its fmappauth: callback goes back to the page as didExternalLogin. */
@RunWith(RobolectricTestRunner::class)
class ExternalLoginTest : MainScreen() {


    @Test
    fun externalLoginComesBackToThePage() {
        open()
        signIn()
        // The page passes its request as a JSON string with a url field.
        page.goExternalLogin("{\"url\":\"https://idp.example/login?client=syredor\"}")
        idle()
        assertEquals("https://idp.example/login?client=syredor", shadowOf(screen).nextStartedActivity.dataString)
        // Leaving for the identity page sets webauthnAborted on the screen.
        assertTrue(screen.webauthnAborted)

        // The callback path becomes "path", and each query parameter becomes an entry of "params"
        // (code=abc, state=7).
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("fmappauth:/sso/done?code=abc&state=7")))
        assertEquals("FM.doAction('didExternalLogin', {\"path\":\"/sso/done\",\"params\":{\"code\":\"abc\",\"state\":\"7\"}});",
            scripts.last())
        assertFalse(screen.webauthnAborted)
    }

    @Test
    @Config(shadows = [PlayServicesOnDevice::class])
    fun pageLearnsWebauthnSupportWithPlayServices() {
        open()
        // Under the PlayServicesOnDevice shadow, the screen registers a WebAuthnBridge under this
        // name.
        val webauthn = shadowOf(screen.webView).getJavascriptInterface("appCanWebauthn") as WebAuthnBridge
        assertTrue(webauthn.isWebauthnSupported())
        // Version 1: supported, without the web view's own WebAuthn.
        assertEquals(1, webauthn.getVersion())
    }

    @Test
    fun withoutPlayServicesThePageHasNoWebauthn() {
        open()
        // With no shadow, no interface is registered under that name.
        assertEquals(null, shadowOf(screen.webView).getJavascriptInterface("appCanWebauthn"))
    }
}
