/*
 * Maps an integer kind to one object the error screen needs: kinds 0 to 3 find the title, detail,
 * image and retry views by id, and any other kind yields the ErrorStateViewModel from the
 * activity's store.
 */
package app.errorstate.binding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.di.AppComponent
import app.lock2.ViewModelFactory
import app.prefs.PreferenceReader
import com.syredor.app.R
import com.syredor.app.ui.errorstate.ErrorStateActivity

internal class ErrorStateViewProvider(val activity: ErrorStateActivity, val kind: Int) : () -> Any? {
  override fun invoke(): Any? {
    when (kind) {
      0 ->
        return (activity.findViewById<TextView>(R.id.no_connection_title))
      1 ->
        return (activity.findViewById<TextView>(R.id.no_connection_detail))
      2 ->
        return (activity.findViewById<ImageView>(R.id.no_connection_image))
      3 ->
        return (activity.findViewById<View>(R.id.no_connection_retry))
      else -> {
        // Any other kind, negative ones included, reaches this branch; the factory comes from the
        // app component that PreferenceReader holds.
        val factory = (PreferenceReader.appComponentHolder(activity).get() as AppComponent).viewModelFactory.get() as ViewModelFactory
        val provider = ViewModelProvider(activity.viewModelStore, factory, activity.defaultViewModelCreationExtras)
        val modelClass = ErrorStateViewModel::class
        // The view model is stored under the provider's default key for its class.
        val qualifiedName = modelClass.qualifiedName
          ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        // The key depends only on the class, so each call for this activity's store returns the
        // same instance, built by the factory on first use.
        return provider["androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName", modelClass]
      }
    }
  }
}
