package app.lock2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.squareup.moshi.Types
import com.syredor.app.R
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Small static helpers the screens and adapters share.
 */
object IntentUtils {
    @JvmStatic
    fun startActivity(context: Context, intent: Intent) {
        context.startActivity(intent)
    }

    /**
     * Opens an intent meant for another app; when no app takes it, a toast says so.
     */
    @JvmStatic
    fun launchIntent(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.toast_no_app_can_handle_this_url), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The URL without its fragment and trailing slash, so that two addresses of one page compare
     * equal.
     */
    @JvmStatic
    fun normalizeUrl(url: String): String =
        Uri.parse(url).buildUpon().fragment(null).build().toString().trimEnd('/')

    /**
     * Replaces each "%s" in order with the next argument; extra arguments are appended in brackets.
     */
    @JvmStatic
    fun formatMessage(template: String, vararg args: Any?): String {
        val builder = StringBuilder(template.length + 16 * args.size)
        var start = 0
        var i = 0
        while (i < args.size) {
            val placeholder = template.indexOf("%s", start)
            if (placeholder == -1) break
            builder.append(template, start, placeholder).append(args[i++])
            start = placeholder + 2
        }
        builder.append(template, start, template.length)
        if (i < args.size) {
            builder.append(" [").append(args[i++])
            while (i < args.size) builder.append(", ").append(args[i++])
            builder.append(']')
        }
        return builder.toString()
    }

    @JvmStatic
    fun newParameterizedType(rawType: Type, vararg typeArguments: Type): ParameterizedType =
        Types.newParameterizedType(rawType, *typeArguments)

    @JvmStatic
    fun parameterizedType(rawType: Type, vararg typeArguments: Type): ParameterizedType =
        Types.newParameterizedType(rawType, *typeArguments)
}
