/*
 * Holds one size row's text view, separator and label resource.
 */
package app.background

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes

data class ViewRow(val textView: TextView, val separator: View, @StringRes val textResId: Int)
