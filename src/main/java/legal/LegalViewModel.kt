package legal

import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** The legal page's state: scripts to run in the page. */
class LegalViewModel : ViewModel() {
    val scriptSubject: PublishSubject<String> = PublishSubject.create()

    val scripts: Observable<String> = scriptSubject.hide()
}
