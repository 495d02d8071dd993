/*
 * One View.OnClickListener type serves clicks on several screens. actionType picks a branch, and
 * target is cast to the type that branch expects, so a mismatched pair fails with a
 * ClassCastException only when the view is clicked. The branches go back in the settings activity,
 * call a stored lambda, clear a text field, toggle password visibility, finish an activity or emit
 * an error-state action. Any value other than 0 to 6 falls into the error-state branch.
 */
package app.ui.actions

import android.text.method.PasswordTransformationMethod
import android.view.View
import com.syredor.app.ui.renvenor.RenveNorActivity
import com.syredor.app.ui.errorstate.ErrorStateActivity
import com.syredor.app.ui.settings.SyredorPreferenceActivity
import com.google.android.material.datepicker.o_2
import errormodel.ErrorStateAction
import textinput.ClearTextDelegate
import textinput.IconClickDelegate
import textinput.PasswordToggleDelegate

/** Shared click listener; [actionType] selects what is done with [target]. */
class OnClickDispatcher(@JvmField val target: Any, @JvmField val actionType: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionType) {
            0 -> {
                val activity = target as SyredorPreferenceActivity
                activity.onBackPressedDispatcher.onBackPressed()
            }
            1 -> {
                (target as o_2).Z()
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val function = target as (View) -> Unit
                function.invoke(view)
            }
            3 -> {
                val editText = (target as ClearTextDelegate).editText
                // With no edit text attached the click is ignored, and the clear icon is not
                // refreshed.
                if (editText != null) {
                    editText.text?.clear()
                    target.refreshClearIcon()
                }
            }
            4 -> {
                (target as IconClickDelegate).onIconClicked()
            }
            5 -> {
                val dialog = target as PasswordToggleDelegate
                val editText = dialog.passwordView
                if (editText != null) {
                    // The selection end is saved here and restored after the transformation method
                    // changes, so the caret stays where it was. A negative value means there is no
                    // selection, and nothing is restored.
                    val cursorPosition = editText.selectionEnd
                    val learnMorePresenter = dialog.passwordView
                    // Hidden text becomes plain by removing the method. Any other case, including
                    // a null method, switches the text to hidden.
                    if (learnMorePresenter != null && learnMorePresenter.transformationMethod is PasswordTransformationMethod) {
                        dialog.passwordView.transformationMethod = null
                    } else {
                        dialog.passwordView.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (cursorPosition >= 0) {
                        dialog.passwordView.setSelection(cursorPosition)
                    }
                    // The icon is refreshed only after the new transformation is set, so it
                    // reflects the new visibility.
                    dialog.refreshToggleIcon()
                }
            }
            6 -> {
                (target as RenveNorActivity).finish()
            }
            else -> {
                val activity = target as ErrorStateActivity
                val presenter = activity.presenter
                // Clicks while the action is disabled are swallowed, and the presenter is not
                // touched.
                if (!activity.actionEnabled) {
                    // Nothing is emitted in this state
                } else {
                    // Fails if the error state was never set
                    presenter.uiState
                    presenter.actionSubject.onNext(ErrorStateAction())
                }
            }
        }
    }
}
