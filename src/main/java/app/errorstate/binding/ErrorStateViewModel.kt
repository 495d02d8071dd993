package app.errorstate.binding

import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import app.errorstate.model.ErrorStateAction
import app.errorstate.model.ErrorStateUiState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

class ErrorStateViewModel : ViewModel() {
  /**
   * Must be assigned before first read; an earlier read throws
   * UninitializedPropertyAccessException.
   */
  lateinit var uiState: ErrorStateUiState

  /**
   * Emissions go through each subject, and observers subscribe to the paired stream from hide().
   */
  val actionSubject: PublishSubject<ErrorStateAction> = PublishSubject.create()

  val actions: Observable<ErrorStateAction> = actionSubject.hide()

  val titleSubject: PublishSubject<String> = PublishSubject.create()

  val titles: Observable<String> = titleSubject.hide()

  val detailSubject: PublishSubject<String> = PublishSubject.create()

  val details: Observable<String> = detailSubject.hide()

  val imageSubject: BehaviorSubject<Drawable> = BehaviorSubject.create()

  val images: Observable<Drawable> = imageSubject.hide()

  val retrySubject: PublishSubject<Boolean> = PublishSubject.create()

  val retries: Observable<Boolean> = retrySubject.hide()

  val dismissSubject: PublishSubject<Unit> = PublishSubject.create()

  val dismissals: Observable<Unit> = dismissSubject.hide()
}
