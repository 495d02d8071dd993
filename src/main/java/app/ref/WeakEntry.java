/*
 * Records a position and a closed flag, which starts false, for a JsBridgeViewModel. The view
 * model is held only weakly, so the entry does not keep it reachable.
 */
package app.ref;

import java.lang.ref.WeakReference;

public final class WeakEntry {
    public final WeakReference ownerRef;
    public int position;
    public boolean  closed;

    public WeakEntry(int pos, JsBridgeViewModel viewModel) {
        ownerRef = new WeakReference(viewModel);
        position = pos;
    }
}
