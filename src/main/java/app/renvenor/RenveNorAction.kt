/*
 * Runs one of five activity callbacks, chosen by kind. Kinds 0 and 1 put text into the PDF and
 * subtitle views. Kind 2 builds a MediaPlayer for a URL, attaches it to the video view and starts
 * preparing it. Kind 3 handles a load failure through the view model, and any other kind shows a
 * snackbar on the toolbar. Each branch casts p to the type it expects, so a wrong type throws
 * ClassCastException.
 */
package app.renvenor

import android.net.Uri
import androidx.media.AudioAttributesCompat
import androidx.media2.common.MediaMetadata
import androidx.media2.common.UriMediaItem
import androidx.media2.player.MediaPlayer
import app.messaging.TaskRunnable
import app.network.AppLogger
import app.network.LogLevel
import com.syredor.app.R
import com.syredor.app.ui.renvenor.RenveNorActivity
import common.PreferenceReader
import locator.ServiceLocator
import util.Extensions

// Several activity callbacks share this class; kind selects which one runs.
internal class RenveNorAction(private val activity: RenveNorActivity, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p: Any?) {
        when (kind) {
            0 -> {
                val text = p as String
                activity.pdfView.text = text
            }
            1 -> {
                val text = p as String
                activity.subtitleView.text = text
            }
            2 -> {
                val url = p as String
                val metadata = MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "")
                    .build()
                val item = UriMediaItem.Builder(Uri.parse(url))
                    .setMetadata(metadata)
                    .build()
                val audioAttributes = AudioAttributesCompat.Builder()
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .build()
                val player = MediaPlayer(activity)
                // The player is stored on the activity before preparing, so other activity code
                // can reach the same instance that the video view shows.
                activity.player = player
                activity.videoView.setPlayer(player)
                player.setAudioAttributes(audioAttributes)
                player.setMediaItem(item)
                // prepare() is asynchronous. TaskRunnable kind 6 gets the future, player and
                // activity, and runs on activity.executor once preparation finishes.
                val future = player.prepare()
                future.addListener(TaskRunnable(future, player, activity, 6), activity.executor)
            }
            3 -> {
                val throwable = p as Throwable
                val viewModel = activity.viewModel
                // A SecurityException gets its own toast, and its title is passed to showFileInfo,
                // which emits it as the subtitle. Any other error is logged, and
                // showFileInfo(null) emits no subtitle.
                if (throwable is SecurityException) {
                    val message = ServiceLocator.context().getString(R.string.attachment_viewer_password_pdf_toast)
                    viewModel.toastSubject2.onNext(message)
                    val title = ServiceLocator.context().getString(R.string.unsupported_viewer_title_password_pdf)
                    viewModel.showFileInfo(title)
                } else {
                    AppLogger.e(LogLevel.ERROR, Extensions.logTag(viewModel), throwable)
                    viewModel.showFileInfo(null)
                }
            }
            else -> {
                val title = p as String
                // The snackbar is anchored to the toolbar view.
                val snackbar = PreferenceReader.makeSnackbar(activity.toolBar, title)
                snackbar.i.setBackgroundColor(activity.getColor(R.color.accent_colour))
                snackbar.g()
            }
        }
    }
}
