package app.errorstate.binding

import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import app.errorstate.model.ErrorStateAction
import app.errorstate.model.ErrorStateUiState
import app.util.CommonUtils
import ba.l
import za.b_2
import za.d_2

class ErrorStateViewModel : ViewModel() {
  /**
   * Must be assigned before first read; an earlier read throws
   * UninitializedPropertyAccessException.
   */
  lateinit var uiState: ErrorStateUiState

  /**
   * Emissions go through each subject, and observers subscribe to the paired stream from hide().
   */
  val actionSubject: b_2<ErrorStateAction> = CommonUtils.createSubject("create(...)")

  val actions: l<ErrorStateAction> = actionSubject.hide()

  val detailSubject: b_2<String?> = CommonUtils.createSubject("create(...)")

  val details: l<String?> = detailSubject.hide()

  val imageSubject: d_2<Drawable?> = CommonUtils.createValueSubject("create(...)")

  val images: l<Drawable?> = imageSubject.hide()

  val retrySubject: b_2<Boolean> = CommonUtils.createSubject("create(...)")

  val retries: l<Boolean> = retrySubject.hide()

  val dismissSubject: b_2<Unit> = CommonUtils.createSubject("create(...)")

  val dismissals: l<Unit> = dismissSubject.hide()
}
