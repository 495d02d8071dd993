/*
 * Streams attachments through Squisher into a producer channel one at a time, in list order, all
 * sharing one set of quality levels.
 */
package image.squish

import kotlinx.coroutines.channels.ProducerScope
import app.attachments.SharedAttachment

class SquishFilesLambda(
    private val param: SquishFileParam,
    private val squisher: Squisher,
) : suspend (ProducerScope<SharedAttachment>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<SharedAttachment>) {
        // Each send suspends until the channel accepts the result, so a slow consumer delays the
        // next compression.
        param.files.forEach { attachment ->
            scope.send(squisher.squishFile(attachment, param.qualityLevels))
        }
    }
}
