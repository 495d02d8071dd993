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

import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.k0_2
import io.sentry.android.core.p0_2
import io.sentry.android.core.r0_2
import io.sentry.e6_2
import io.sentry.h6_2
import io.sentry.i1_2
import io.sentry.j6_2
import io.sentry.q3_2
import io.sentry.x0_2

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One object implements several callback interfaces. kind picks the cast each method applies to
 * target, so a kind that does not match the target's type fails with ClassCastException.
 */
class CallbackAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) :
    ValueConsumer<Any>,
    InsetsListener,
    ValueMapper<Any, Unit>,
    j6_2,
    q3_2,
    io.sentry.util.runtime.a_2<Any?> {

    /**
     * The integration argument is not stored. kind is fixed at 24, so j casts target to i1_2.
     */
    constructor(integration: ActivityLifecycleIntegration, scopes: i1_2) : this(scopes, 24)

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

    override fun b(hint: h6_2) {
        val helper = target as e6_2
        val callback = helper.q
        if (callback != null) {
            callback.b(hint)
        }

        val localScope = helper.f
        val candidate = helper.r
        when {
            candidate.g != null -> {
                val foreground =
                    if (candidate.f) {
                        // When candidate.f is set, o() runs only if every entry in helper.c has f
                        // set or a non-null b. Otherwise the method returns early.
                        helper.c.all { (it as h6_2).f || it.b != null }
                    } else {
                        true
                    }
                if (foreground) {
                    helper.o()
                } else {
                    return
                }
            }

            // Reached only when candidate.g is null.
            localScope.a -> helper.s(localScope.b, null)
        }
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsWrapper): WindowInsetsWrapper {
        val insets = windowInsets
        val activity = target as WebViewActivity
        val padding = activity.getSystemInsets(view, windowInsets)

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
        // On API 27 and below the system bottom inset is subtracted from the IME inset. For
        // example, 900 px minus 126 px gives 774 px.
        if (Build.VERSION.SDK_INT <= 27) {
            height -= systemInsets.bottom
        }
        AppLogger.info(io.sentry.config.a_2.I(keyboardHeightProvider), "Window insets changed: ime=" + imeInsets)
        AppLogger.info(
            io.sentry.config.a_2.I(keyboardHeightProvider),
            "KeyboardHeight=" + height + ", scaledDensity=" + density
        )
        for (listener in keyboardHeightProvider.observers) {
            // Pixels are divided by scaled density and clamped at zero. For example, 774 px at 3.0
            // gives 258.0. A negative result from the subtraction reports 0.
            listener(Math.max(height / density, 0.0f))
        }

        // Insets are always reported as consumed, whether or not padding was found.
        return WindowInsetsWrapper.CONSUMED
    }

    override fun j(scope: x0_2) {
        when (kind) {
            24 -> {
                scope.J(androidx.media2.player.h_2(10, target as i1_2, scope))
            }

            28 -> {
                val target = target as r0_2
                val startTimestamp = target.c
                val time = startTimestamp.get()
                // The timestamp is filled only while it is still 0, so an existing start time is
                // never overwritten. With no session or no start date it stays 0.
                if (time == 0L) {
                    val session = scope.q()
                    val sessionStart = session?.c?.clone() as? Date
                    if (sessionStart != null) {
                        startTimestamp.set(sessionStart.time)
                    }
                }
            }

            else -> {
                val target = target as AtomicBoolean
                val session = scope.q()
                val sessionStart = session?.c?.clone() as? Date
                if (sessionStart != null) {
                    // The flag is only ever set to true here, and only when the session has a
                    // start date.
                    target.set(true)
                }
            }
        }
    }

    override fun run(): Any? {
        return p0_2.a(
            when (kind) {
                25 -> (target as io.sentry.android.core.v_2).c
                26 -> (target as io.sentry.android.core.i0_2).c
                else -> (target as k0_2).a
            }
        )
    }
}
