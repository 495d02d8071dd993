/*
 * Reports a track change to the callback of the record's player. Mode 0 calls onTrackSelected and
 * any other mode calls onTrackDeselected, both with the track info read from the stored a1_2 when
 * d runs; the outer MediaPlayer is not kept.
 */
package androidx.media2.player;

import androidx.media2.common.SessionPlayer$TrackInfo;

public final class p0_2 implements c1 {
    public final int c;
    public final a1_2 j;

    public p0_2(MediaPlayer outer, a1_2 track, int mode) {
        this.c = mode;
        this.j = track;
    }

    @Override
    public final void d(playercallback.CallbackRecord record) {
        switch (this.c) {
            case 0: {
                SessionPlayer$TrackInfo trackInfo = this.j.c;
                playercallback.PlayerHandle player = record.player;
                player.callback.onTrackSelected(player, trackInfo);
                return;
            }
            default: {
                SessionPlayer$TrackInfo otherTrackInfo = this.j.c;
                playercallback.PlayerHandle otherPlayer = record.player;
                otherPlayer.callback.onTrackDeselected(otherPlayer, otherTrackInfo);
                return;
            }
        }
    }
}
