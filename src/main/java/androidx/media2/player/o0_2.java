/*
 * Delivers the volume fixed at construction to the callback of the player in the record passed to
 * d.
 */
package androidx.media2.player;

public final class o0_2 implements c1 {
    public final float c;

    public o0_2(MediaPlayer outer, float volume) {
        this.c = volume;
    }

    @Override
    public final void d(playercallback.CallbackRecord record) {
        playercallback.PlayerHandle player = record.player;
        player.callback.onVolumeChanged(player, this.c);
    }
}
