/*
 * A Callable whose c picks the call: mode 0 calls a with index j on the object reached through k's
 * field a, and any other mode returns k's replay of j.
 */
package androidx.media2.player;

import java.util.concurrent.Callable;

public final class o_2 implements Callable {
    public final int c;
    public final Object k;
    public final int j;

    public o_2(int index, int mode, Object owner) {
        this.c = mode;
        this.k = owner;
        this.j = index;
    }

    @Override
    public final Object call() {
        switch (this.c) {
            case 0:
                return ((c0_2) ((v_2) this.k).a).j.a(this.j);
            default:
                return ((reactive.ReplayableStream) this.k).replay(this.j);
        }
    }
}
