package app.text

import app.background.ServiceFactory

/**
 * Matches the first emoji or symbol of a display name, which becomes the avatar of an account's
 * shortcut icon.
 */
val avatarRegex: Regex by lazy { ServiceFactory(20)() as Regex }
