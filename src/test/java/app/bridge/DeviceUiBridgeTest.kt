/*
 * Runs the main screen and calls the page's bridge methods to check the device-side effects. It
 * checks haptic feedback, the safe-area and keyboard scripts sent back to the page, and storage
 * figures built from StorageStatsManager. It also checks the JavaScript confirm dialog, the Back
 * handling, the compose state and remembered URL tracked from urlStateChange, and dark mode.
 * Scripts are read from the sent list that MainScreen fills from the view model's jsActions.
 */
package app.bridge

import android.app.AlertDialog
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.DialogInterface
import android.os.Process
import android.os.storage.StorageManager
import android.view.HapticFeedbackConstants
import android.webkit.JsResult
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.account.ComposeState
import com.syredor.app.R
import com.syredor.app.data.domain.models.DarkMode
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * From the page: haptics, appearance, safe area and keyboard, storage figures, the
 * page's confirm dialog, Back, the compose state and the remembered page.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceUiBridgeTest : MainScreen() {
    private val user = UserId("u1000")

    /**
     * System bars take 48 px at the top and 96 at the bottom; only the keyboard (ime) height
     * varies between calls.
     */
    private fun insets(imeBottom: Int) = WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottom)).build()

    @Test
    fun pageDrivesTheDeviceUi() {
        open()
        signIn()
        page.hapticTap("{}")
        idle()
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(screen.webView).lastHapticFeedbackPerformed())

        // Clears the scripts sent during sign-in, so only those from the insets below are
        // compared.
        sent.clear()
        val content = screen.findViewById<android.view.View>(R.id.content_view)
        ViewCompat.dispatchApplyWindowInsets(content, insets(imeBottom = 600))
        // Showing and then hiding the keyboard; distinct() below collapses any script sent more
        // than once.
        ViewCompat.dispatchApplyWindowInsets(content, insets(imeBottom = 0))
        idle()
        assertEquals(listOf(
            "FM.doAction('setSafeArea', {\"safeAreaInsetTop\":\"48.0px\",\"safeAreaInsetRight\":\"0.0px\",\"safeAreaInsetBottom\":\"96.0px\",\"safeAreaInsetLeft\":\"0.0px\"});",
            "FM.doAction('keyboardDidShow', {\"height\":600.0,\"statusBarHeight\":0,\"rotation\":0});",
            "FM.doAction('keyboardWillHide', {});"), scripts.distinct())

        val stats = context.getSystemService(StorageStatsManager::class.java)
        // Free 300 of 1000 bytes on the device become systemFree and quota.
        shadowOf(stats).setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 300, 1000)
        val app = ReflectionHelpers.callConstructor(StorageStats::class.java)
        // Code 40 plus data 60 gives the usage of 100 in the expected script.
        ReflectionHelpers.setField(app, "codeBytes", 40L)
        ReflectionHelpers.setField(app, "dataBytes", 60L)
        shadowOf(stats).addStorageStats(StorageManager.UUID_DEFAULT, context.packageName, Process.myUserHandle(), app)
        page.checkAppStorage()
        // The storage figures arrive from background work, so the test waits for the script.
        waitFor { scripts.any { "setAppStorage" in it } }
        assertEquals("FM.doAction('setAppStorage', {\"quota\":1000,\"usage\":100,\"usageDetails\":{\"systemFree\":300},\"isAppStorage\":true});",
            scripts.last())

        // The page's confirm(): OK answers it first (the dialog's dismissal comes after)
        val answers = mutableListOf<Boolean>()
        // The receiver records the answer the dialog gives to the page's confirm().
        val result = object : JsResult(JsResult.ResultReceiver { answers.add(it.result) }) {}
        shadowOf(screen.webView).webChromeClient.onJsConfirm(screen.webView, server.appUrl, "Discard draft?", result)
        idle()
        // The dialog is found by its message, and OK is pressed.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { shadowOf(it).message == "Discard draft?" }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, answers.first())

        // Back asks the page to go up; when it can't, the app goes to the home screen
        screen.onBackPressedDispatcher.onBackPressed()
        // The page's answer "false" to goUp means it cannot go up, so the app starts the home
        // screen.
        sent.last { it.key == "FM.base.goUp();" }.handler("false")
        idle()
        assertEquals("android.intent.category.HOME", shadowOf(screen).nextStartedActivity.categories.single())

        // Compose: the page opens it, then leaves it; a later page of the user is remembered
        screen.viewModel.repository.state.accept(ComposeState.WAITING)
        page.urlStateChange("""{"url":"${server.appUrl}compose?u=u1000"}""")
        idle()
        assertEquals(ComposeState.ACTIVE, screen.viewModel.repository.state.value)
        page.urlStateChange("""{"url":"${server.appUrl}inbox?u=u1000"}""")
        idle()
        assertEquals(ComposeState.NONE, screen.viewModel.repository.state.value)
        page.urlStateChange("""{"url":"${server.appUrl}inbox/M1?u=u1000"}""")
        // The second URL is u2000's, so u1000's remembered URL stays the M1 page.
        page.urlStateChange("""{"url":"${server.appUrl}inbox/M2?u=u2000"}""")
        idle()
        assertEquals("${server.appUrl}inbox/M1?u=u1000", settings.getSession(user).accountSession.getString("url", null))

        // composeDidFinish resets the page-loaded flag.
        screen.viewModel.isPageLoaded = true
        page.composeDidFinish()
        idle()
        assertFalse(screen.viewModel.isPageLoaded)

        // The page's appearance becomes the app's dark-mode setting (the screen is recreated in it)
        page.setAppearance("""{"appearance":"on"}""")
        idle()
        assertEquals(DarkMode.ON, settings.darkMode)
        // The "on" appearance maps to MODE_NIGHT_YES on the activity's delegate.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, screen.delegate.localNightMode)
    }
}
