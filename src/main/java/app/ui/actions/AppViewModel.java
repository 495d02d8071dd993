/*
 * Empty ViewModel that adds no state or behavior of its own to what ViewModel provides.
 */
package app.ui.actions;

import androidx.lifecycle.ViewModel;

public final class AppViewModel extends ViewModel {

}
