/*
 * Takes content pasted or dropped into a view and sends its first URI item to the web page as an
 * insertImagesFromFiles action. The item's bytes are base64-encoded together with its display name
 * and MIME type. Whatever content has no URI is handed back to the platform, and the URI part
 * always counts as consumed, even when reading it fails.
 */
package app.webview2

import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import app.di.ServiceLocator
import app.bridge.KeyedHandler
import com.syredor.app.ui.webview.javascript.Action

class ImagePasteHandler(private val viewModel: WebViewModel) : OnReceiveContentListener {
    companion object {
        /**
         * The wildcard declares every image type, and mimeTypes is only another name for this
         * array.
         */
        val acceptedMimeTypes = arrayOf("image/*")
        val mimeTypes get() = acceptedMimeTypes
    }

    override fun onReceiveContent(
        view: View,
        payload: ContentInfoCompat,
    ): ContentInfoCompat? {
        // Splits items with a URI from the rest; either half may be null.
        val filtered = payload.partition { item -> item.uri != null }
        val uriContent = filtered.first as ContentInfoCompat?
        val remainingContent = filtered.second as ContentInfoCompat?
        uriContent?.clip?.let { clip ->
            if (clip.itemCount > 0) {
                val resolver = view.context.contentResolver
                // Only the first clip item is read. Any further URI items are consumed without
                // being sent.
                val uri = clip.getItemAt(0).uri
                val mimeType = resolver.getType(uri)
                val name =
                    resolver.query(uri, null, null, null, null, null)?.use { cursor ->
                        val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        // The name stays null when the display-name column is absent or the cursor
                        // has no rows.
                        if (columnIndex >= 0 && cursor.moveToFirst()) cursor.getString(columnIndex) else null
                    }
                val stream = resolver.openInputStream(uri)?.buffered()
                // Returning the remainder drops the URI item but hands the non-URI content back.
                if (mimeType == null || name == null || stream == null) {
                    stream?.close()
                    return remainingContent
                }
                // The whole stream is read into memory, then encoded URL-safe with no line wraps
                // and no padding.
                val entry =
                    stream.use { inputStream ->
                        Action.InsertImagesFromFiles.Entry(
                            Base64
                                .encode(
                                    inputStream.readBytes(),
                                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                                ).decodeToString(),
                            name,
                            mimeType,
                        )
                    }
                val args = Action.InsertImagesFromFiles.Args(arrayOf(entry))
                val json =
                    ServiceLocator
                        .appComponent()
                        .moshiProvider()
                        .get()
                        .adapter(Action.InsertImagesFromFiles.Args::class.java)
                        .toJson(args)
                viewModel.forwardJsAction(
                    KeyedHandler(
                        "FM.doAction('insertImagesFromFiles', $json);",
                        KeyedHandler.defaultCallback,
                    ),
                )
            }
        }
        // Only the non-URI remainder, possibly null, is returned to the platform.
        return remainingContent
    }
}
