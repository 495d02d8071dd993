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
   * The screen sends its title, detail, image and retry state before it subscribes, so those
   * subjects keep their latest value.
   */
  val actionSubject: PublishSubject<ErrorStateAction> = PublishSubject.create()

  val actions: Observable<ErrorStateAction> = actionSubject.hide()

  val titleSubject: BehaviorSubject<String> = BehaviorSubject.create()

  val titles: Observable<String> = titleSubject.hide()

  val detailSubject: BehaviorSubject<String> = BehaviorSubject.create()

  val details: Observable<String> = detailSubject.hide()

  val imageSubject: BehaviorSubject<Drawable> = BehaviorSubject.create()

  val images: Observable<Drawable> = imageSubject.hide()

  val retrySubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

  val retries: Observable<Boolean> = retrySubject.hide()

  val dismissSubject: PublishSubject<Unit> = PublishSubject.create()

  val dismissals: Observable<Unit> = dismissSubject.hide()
}
