package image.squish

import request.ImageRequest

/**
 * The same qualityLevels are passed to the compression of every file.
 */
data class SquishFileParam(
    val files: List<ImageRequest>,
    val qualityLevels: List<String>
)
