/*
 * Defers the image request until the target view has a laid-out size, then loads the image into
 * the activity's image view with an ActivityCallback of kind 3. If the request fails, it falls
 * back to the file-info display.
 */
package app.renvenor

import android.view.View
import callbacks.ActivityCallback
import com.syredor.app.ui.renvenor.RenveNorActivity
import q9.u_2

// Loads the image once the view has been laid out and its size is known.
internal class ThumbnailLayoutListener(private val activity: RenveNorActivity, private val url: String) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The listener removes itself first, so the load runs on the first layout change only.
        v.removeOnLayoutChangeListener(this)
        try {
            val request = (activity.picasso.get() as u_2).d(url)
            val data = request.b
            data.a(v.width, v.height)
            data.d = true
            request.a(activity.imageView, ActivityCallback(activity, 3))
        } catch (e: Exception) {
            activity.progressView.visibility = View.INVISIBLE
            val viewModel = activity.viewModel
            viewModel.reportError(e)
            viewModel.showFileInfo(null)
        }
    }
}
