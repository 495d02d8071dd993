/*
 * Runs one squishing pass over the owner's files at every image size and reports it through the
 * owner's live data. It posts false to the busy stream at the start, then a SquishProgress for
 * each item the loop takes from the squish job, and true once the loop ends. The job is stored on
 * the owner so that later quality changes can reach it.
 */
package app.background

import androidx.lifecycle.MutableLiveData
import db.o_2
import image.squish.SquishFileParam
import image.squish.SquishFilesLambda as SquishFilesCall
import media.ImageSize
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import app.attachments.SharedAttachment as FileInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Dispatchers

/** Squishes the owner's files and publishes the progress after each finished file. */
class SquishFilesLambda(
    private val owner: NotificationDependencies
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Read once, so total stays fixed from this snapshot even if files is reassigned during
        // the run.
        val list = owner.files ?: return
        (owner.second.value as MutableLiveData<Any?>).postValue(false)
        var processed = 0
        val total = list.size
        val squishFilesUseCase = owner.squishFilesUseCase
        val param = SquishFileParam(list, ImageSize.all)
        val block = SquishFilesCall(param, squishFilesUseCase)

        // Runs the squishing as a producer on the default dispatcher.
        val context = EmptyCoroutineContext
        // Capacity 0 makes a rendezvous channel, so each finished file is handed over only when
        // the loop is ready to take it.
        val channel: Channel<FileInfo> = Channel(0, BufferOverflow.SUSPEND)
        val newContext = EmptyCoroutineContext + context
        val dispatcher = Dispatchers.Default
        // EmptyCoroutineContext carries no interceptor, so the check adds Dispatchers.Default and
        // the producer runs on it.
        val producerContext =
            if (newContext !== dispatcher && newContext[ContinuationInterceptor] == null) newContext + dispatcher
            else newContext
        val job = o_2(producerContext, channel)
        job.V(CoroutineStart.DEFAULT, job, block)
        owner.squishJob = job

        val iterator = job.W()
        while (iterator.b()) {
            iterator.d()
            // Progress recomputes totalSize for every size from the owner's current files; after 3
            // of 5 files it carries processed 3 and total 5, with the map copied into a
            // LinkedHashMap in ImageSize.all order.
            processed++
            val value = ImageSize.all.associateWith { quality -> owner.totalSize(quality) }
            (owner.first.value as MutableLiveData<Any?>).postValue(SquishProgress(LinkedHashMap(value), processed, total))
        }
        (owner.second.value as MutableLiveData<Any?>).postValue(true)
    }
}
