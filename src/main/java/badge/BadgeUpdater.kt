package badge

import android.content.Context
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Sets the launcher icon's badge through ShortcutBadger.
 */
object BadgeUpdater {
    /**
     * @throws BadgeException when the launcher cannot show the count.
     */
    @JvmStatic
    fun applyCount(context: Context, badgeCount: Int) {
        ShortcutBadger.applyCountOrThrow(context, badgeCount)
    }
}
