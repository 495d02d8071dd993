package app.ui.actions;

import androidx.lifecycle.t0_2;

/**
 * Declares no members; all behavior comes from the superclass.
 */
public final class AppViewModel extends t0_2 {

}
