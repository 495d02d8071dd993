package app.errorstate.binding

import android.view.View
import app.errorstate.model.ErrorStateAction
import com.syredor.app.ui.errorstate.ErrorStateActivity

internal class RetryButtonVisibility(val activity: ErrorStateActivity, val kind: Int) : (Any?) -> Unit {
  override fun invoke(p1: Any?) {
    when (kind) {
      0 -> {
        // Actions need no handling here beyond the type check.
        p1 as ErrorStateAction
      }
      else -> {
        val it = p1 as Boolean
        val retryButton = activity.retryButtonLazy.value as View
        // A hidden button takes no layout space.
        retryButton.visibility = if (it) View.VISIBLE else View.GONE
      }
    }
  }
}
