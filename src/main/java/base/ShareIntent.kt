package base

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Offers the file at the content URI to other apps through the system's share sheet. */
fun Activity.startShareIntent(uri: Any) {
    val intent = Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_STREAM, uri as Uri)
        .setType(contentResolver.getType(uri) ?: "application/octet-stream")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(intent, null))
}
