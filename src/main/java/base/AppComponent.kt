/*
 * Carries the application's dependency graph from an activity down to its view models:
 * appComponent reads it through the activity's context.
 */
package base

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.di.PreferenceReader
import com.syredor.jmap.models.core.UserId
import folders.FolderNotificationsViewModel

/** The application's graph as a screen sees it. */
fun appComponent(activity: FragmentActivity): ScreenComponent =
    ScreenComponent(activity, PreferenceReader.from(activity).component())

class ScreenComponent(private val activity: FragmentActivity, val graph: app.di.AppComponent) {
    fun viewModelComponent(): ViewModelComponent = ViewModelComponent(activity, graph)
}

/** Builds a screen's view models. */
class ViewModelComponent(private val activity: FragmentActivity, private val graph: app.di.AppComponent) {
    /**
     * The provider is scoped to the activity's ViewModelStore, so its view models survive
     * configuration changes.
     */
    fun viewModelProvider(): ViewModelProvider = ViewModelProvider(activity)

    /**
     * Builds a fresh instance on every call, outside the provider's store.
     */
    fun folderNotificationsViewModel(userId: UserId): FolderNotificationsViewModel =
        FolderNotificationsViewModel(userId, graph)
}
