package viewmodel.extras

/**
 * Extras with no entries.
 */
object Empty : CreationExtras()
