/*
 * Acts as two different callbacks depending on what k and j hold. As a t_2 preference handler, k
 * is a ListPreference and j an optional dependent Preference. As an upload progress listener, k is
 * a WebViewActivity and j an UploadFile. Each method casts both fields, so an instance built with
 * the other pairing throws ClassCastException.
 */
package androidx.media2.player

import androidx.preference.ListPreference
import androidx.preference.Preference

import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.Action
import com.syredor.app.ui.webview.javascript.UploadFile
import com.syredor.jmap.api.ProgressRequestBody
import com.squareup.moshi.Moshi
import commands.JsCommand
import di.AppGraph
import logging.AppLog
import app.webview2.WebViewModel

import java.util.Locale
import util.Extensions

class h_2(
    @JvmField val c: Int,
    @JvmField val k: Any?, @JvmField val j: Any?
) :
    t_2, ProgressRequestBody.ProgressListener {

    override fun i(
        preference: Preference,
        newValue: Any?
    ): Boolean {
        val listPreference = k as ListPreference
        val dependent = j as Preference?
        val stringValue = newValue as? String
        // Non-string values change nothing, yet the change is still accepted by returning true.
        if (stringValue != null) {
            val index: Int = listPreference.findIndexOfValue(stringValue)
            val entries = listPreference.entries
            if (index < entries.size) {
                // The label of the chosen value goes on the preference passed in.
                preference.summary = entries[index]
            }
            if (dependent != null) {
                // the dependent preference is only active while a value other than "none" is chosen
                val enabled = stringValue != "none"
                if (dependent.isEnabled != enabled) {
                    dependent.isEnabled = enabled
                }
            }
        }
        return true
    }

    override fun update(
        uploaded: Long, total: Long, status: ProgressRequestBody.ProgressListener.Status
    ) {
        val activity = k as WebViewActivity
        val file = j as UploadFile
        val tag = Extensions.logTag(activity)
        // Example: 512 of 2048 bytes gives "25.0". Locale.US keeps the decimal point whatever the
        // device locale.
        val percent = String.format(Locale.US, "%.1f", uploaded.toFloat() / total * 100)
        AppLog.log(tag, "Upload progress: $uploaded/$total ($percent%)")
        val viewModel = activity.viewModel
        val args = Action.FileDidProgress.Args(file.appFileId, uploaded, total)
        val json = (AppGraph.instance().moshi().get() as Moshi)
            .adapter(Action.FileDidProgress.Args::class.java)
            .toJson(args)
        // Reports progress to the page by running FM.doAction('fileDidProgress', json) with the
        // Moshi-serialized args.
        WebViewModel.runCommand(
            viewModel,
            JsCommand("FM.doAction('fileDidProgress', " + json + ");", JsCommand.DEFAULT)
        )
    }
}
