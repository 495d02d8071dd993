package webui

import android.util.TypedValue
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.bridge.InsetsFormatter
import app.bridge.KeyedHandler
import com.squareup.moshi.Moshi
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

/**
 * Adapts [target] to the Rx and view callbacks the main screen registers; [id] only tells the call
 * sites apart. As a window-insets listener its target is the screen, which then tells the page its
 * safe area (setSafeArea, in CSS pixels).
 */
class CallbackAdapter(val target: Any?, val id: Int) :
    Consumer<Any>, Function<Any, Any>, OnApplyWindowInsetsListener {

    @Suppress("UNCHECKED_CAST")
    override fun accept(value: Any) {
        (target as (Any?) -> Any?)(value)
    }

    @Suppress("UNCHECKED_CAST")
    override fun apply(value: Any): Any = (target as (Any?) -> Any?)(value) ?: Unit

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val activity = target as WebViewActivity
        val padding = activity.getSystemInsets(view, insets)
        if (padding != null) {
            val density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, activity.resources.displayMetrics)
            val formatter = InsetsFormatter(density, 0)
            val args = Action.SetSafeArea.Args(
                formatter(padding.top) as String,
                formatter(padding.right) as String,
                formatter(padding.bottom) as String,
                formatter(padding.left) as String,
            )
            val json = (activity.moshi.get() as Moshi).adapter(Action.SetSafeArea.Args::class.java).toJson(args)
            activity.viewModel.forwardJsAction(KeyedHandler("FM.doAction('setSafeArea', $json);", KeyedHandler.defaultCallback))
        }
        return insets
    }
}
