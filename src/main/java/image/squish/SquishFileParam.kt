/*
 * Pairs attachments with the quality levels every compression call receives.
 */
package image.squish

import app.attachments.SharedAttachment
import media.ImageSize

data class SquishFileParam(
    val files: List<SharedAttachment>,
    val qualityLevels: List<ImageSize>
)
