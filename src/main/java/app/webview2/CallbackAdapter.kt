/*
 * Adapts one wrapped target to three callback interfaces: an Rx consumer, an Rx mapper and an
 * AndroidX insets listener. The consumer and mapper paths cast the target and call it with the
 * received value. The insets path treats the target as the web view activity: it sends safe-area
 * padding to the page as a JavaScript action, then pushes a density-scaled keyboard height to each
 * observer of its keyboard height provider.
 */
package app.webview2

import android.os.Build
import android.view.View

import app.di.ServiceLocator
import bb.JsDispatcher
import display.DisplayUtils
import app.network.AppLogger
import io.reactivex.rxjava3.functions.Consumer as ValueConsumer
import io.reactivex.rxjava3.functions.Function as ValueMapper
import app.bridge.KeyedHandler
import scripts.PixelFormatter
import strings.StringOutlines
import androidx.core.view.OnApplyWindowInsetsListener as InsetsListener
import androidx.core.view.WindowInsetsCompat as WindowInsetsWrapper

import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.Action.SetSafeArea.Args
import util.Extensions

/**
 * target is cast on each call, so a kind or interface that does not match the target's real type
 * fails with ClassCastException at call time, not at construction.
 */
class CallbackAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) :
    ValueConsumer<Any>,
    InsetsListener,
    ValueMapper<Any, Unit> {

    // kind selects which wrapped callback receives the value
    override fun accept(item: Any) {
        when (kind) {
            3 -> (target as JsDispatcher)(item)
            // Kind 5 and any kind above 10 fall through to the last branch.
            0, 1, 2, 4, 6, 7, 8, 9, 10 -> (target as (Any?) -> Any?)(item)
            else -> (target as (Any?) -> Any?)(item)
        }
    }

    override fun apply(p0: Any): Unit = (target as PushConfigCallback)(p0) as Unit

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsWrapper): WindowInsetsWrapper {
        val insets = windowInsets
        val activity = target as WebViewActivity
        val padding = activity.getSystemInsets(view, windowInsets)

        // Safe-area padding is sent only when the activity reports system insets; the keyboard
        // part below runs either way.
        if (padding != null) {
            val viewModel = activity.viewModel
            val displayMetrics = ServiceLocator.application().resources.displayMetrics
            val density = DisplayUtils.scaledDensity(displayMetrics)
            val formatter = PixelFormatter(density, 0)
            val args = Args(
                formatter(padding.top),
                formatter(padding.right),
                formatter(padding.bottom),
                formatter(padding.left)
            )
            val json = ServiceLocator.appComponent().moshiProvider().get().adapter(Args::class.java).toJson(args)
            viewModel.forwardJsAction(KeyedHandler(
                    StringOutlines.concat("FM.doAction('setSafeArea', ", json, ");"),
                    KeyedHandler.defaultCallback
                )
            )
        }

        val keyboardHeightProvider = activity.keyboardHeightProvider
        // 8 is the IME inset type
        val imeInsets = insets.getInsets(8)
        val systemInsets = insets.getInsets(519)
        val displayMetrics = keyboardHeightProvider.activity.resources.displayMetrics
        val density = DisplayUtils.scaledDensity(displayMetrics)
        var height = imeInsets.bottom
        // On API 27 and below the bottom of the second inset set is subtracted from the IME
        // bottom; e.g. IME 900 minus 60 gives 840, while a hidden keyboard gives 0 minus 60 = -60.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            height -= systemInsets.bottom
        }
        AppLogger.info(Extensions.logTag(keyboardHeightProvider), "Window insets changed: ime=" + imeInsets)
        AppLogger.info(
            Extensions.logTag(keyboardHeightProvider),
            "KeyboardHeight=" + height + ", scaledDensity=" + density
        )
        for (listener in keyboardHeightProvider.observers) {
            // Height is divided by the scaled density and clamped at zero: 840 / 2.625 = 320,
            // while -60 / 2.625 becomes 0.
            listener(Math.max(height / density, 0.0f))
        }

        // Returning CONSUMED stops these insets from being dispatched further to child views.
        return WindowInsetsWrapper.CONSUMED
    }

}
