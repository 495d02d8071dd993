/*
 * Launches one manifest component under Robolectric and prints what it produced instead of
 * asserting. start builds an intent from system properties or the package's launch intent. It then
 * picks, by the component's class, whether to build an activity, start a service or send a
 * broadcast. For an activity it prints the view tree through dump and writes a PNG through
 * screenshot. Every kind ends by listing the titles of posted notifications, and NATIVE graphics
 * mode lets draw render real pixels.
 */
package com.syredor.app

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): runs the app as Android would and prints what the screen holds.
 * Options, as system properties: start.component (a class of the manifest; default: the
 * MAIN/LAUNCHER activity), start.action, start.data, start.extras ("key=value;key2=value2"),
 * start.screenshot (a PNG path). It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        println("application: ${context.javaClass.name}")
        // A non-blank start.component wins; otherwise the launch intent is used, and a manifest
        // without one ends the run with error().
        val intent = System.getProperty("start.component")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setComponent(ComponentName(context, it)) }
            ?: (context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: error("no MAIN/LAUNCHER activity in the manifest"))
        System.getProperty("start.action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        System.getProperty("start.data")?.takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(it) }
        // Entries without '=' are skipped, and each entry splits at its first '=', so a=b=c gives
        // key a and the string value b=c.
        System.getProperty("start.extras")?.split(';')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        println("intent: $intent ${intent.extras ?: ""}")
        val cls = Class.forName(intent.component!!.className)
        when {
            Activity::class.java.isAssignableFrom(cls) -> {
                // setup() takes the activity through create, start, post-create, resume and
                // visible, so the views are laid out before the dump.
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
                // Idling runs tasks posted during startup, so their effects appear in the dump.
                ShadowLooper.idleMainLooper()
                println("activity: ${activity.javaClass.name} title=${activity.title} finishing=${activity.isFinishing}")
                val root = activity.window.decorView
                dump(root, 0)
                screenshot(root)
                shadowOf(activity).nextStartedActivity?.let { println("started activity: $it") }
            }
            Service::class.java.isAssignableFrom(cls) -> {
                @Suppress("UNCHECKED_CAST")
                val service = Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1).get()
                ShadowLooper.idleMainLooper()
                println("service started: ${service.javaClass.name}")
            }
            BroadcastReceiver::class.java.isAssignableFrom(cls) -> {
                // delivered as Android delivers it, to the receiver the manifest declares (with a pending
                // result, which setResultCode and goAsync need)
                context.sendBroadcast(intent)
                ShadowLooper.idleMainLooper()
                println("receiver ran: ${cls.name}")
                // A receiver that starts a service shows it here, with its extras.
                shadowOf(context).nextStartedService?.let { println("started service: $it ${it.extras ?: ""}") }
            }
            else -> error("not an activity, service or receiver: ${cls.name}")
        }
        println("notifications: " + shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.joinToString { it.extras.getCharSequence("android.title").toString() })
    }

    /**
     * Prints one line per view, indented two spaces per level, and recurses into children in
     * order. A failed resource-name lookup leaves the name out instead of stopping the dump.
     * Example: a visible TextView with id title showing Inbox at depth 2 prints four spaces, then
     * TextView #title "Inbox".
     */
    private fun dump(view: View, depth: Int) {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val url = (view as? WebView)?.let { " url=${shadowOf(it).lastLoadedUrl}" } ?: ""
        // INVISIBLE and GONE both print as hidden.
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text + url + shown)
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }

    private fun screenshot(root: View) {
        // An unmeasured view has zero size, which createBitmap rejects, so 1080 by 1920 is used
        // instead.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot") ?: "target/screenshot.png")
        // PNG is lossless, so quality 100 is ignored; use closes the stream even if compress
        // throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
