package badge

/**
 * A launcher that cannot show the badge count.
 */
typealias BadgeException = me.leolin.shortcutbadger.ShortcutBadgeException
