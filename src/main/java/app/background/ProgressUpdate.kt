package app.background

import media.ImageSize

/**
 * Only sizes in the map get their rows updated, in map order; progress and total drive the bar.
 */
data class ProgressUpdate(val sizes: LinkedHashMap<ImageSize, Long>, val progress: Int, val total: Int)

/** The name the squish job gives the same progress value. */
typealias SquishProgress = ProgressUpdate
