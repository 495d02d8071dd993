/*
 * Routes download results into the view model's subjects, chosen by kind. Kinds 0, 2 and 4 all
 * report the error. Kind 1 signals a toast. Kind 3 emits the title, and any other kind emits a
 * file URL.
 */
package app.renvenor

internal class ViewerEventHandler(private val viewModel: RenveNorViewModel, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p: Any?) {
        when (kind) {
            0 -> {
                val e = p as Throwable
                viewModel.reportError(e)
            }
            // p is ignored here, and only true is emitted.
            1 -> viewModel.toastSubject.onNext(true)
            2 -> {
                val e = p as Throwable
                viewModel.reportError(e)
            }
            3 -> {
                val applyTitle = p as String
                viewModel.titleSubject.onNext(applyTitle)
            }
            4 -> {
                val e = p as Throwable
                viewModel.reportError(e)
            }
            else -> {
                val localFilePath = p as String
                viewModel.fileUrlSubject.onNext("file://$localFilePath")
            }
        }
    }
}
