package app.background

import androidx.lifecycle.MutableLiveData
import image.squish.SquishFileParam
import image.squish.SquishFilesLambda as SquishFilesCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.produce
import media.ImageSize

/** Squishes the owner's files and publishes the progress after each finished file. */
class SquishFilesLambda(
    private val owner: NotificationDependencies
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no files, nothing runs and second is never touched.
        val list = owner.files ?: return
        (owner.second.value as MutableLiveData<Any?>).postValue(false)
        var processed = 0
        val total = list.size
        val squishFilesUseCase = owner.squishFilesUseCase
        val param = SquishFileParam(list, ImageSize.all)
        val block = SquishFilesCall(param, squishFilesUseCase)

        // Runs the squishing as a producer on the default dispatcher.
        val job = scope.produce(Dispatchers.Default) { block(this) }
        // Stored so that setQuality can reach the running job.
        owner.squishJob = job

        for (item in job) {
            // processed counts received items. The third of five files reports 3 of 5, with totals
            // recomputed for every quality.
            processed++
            val value = ImageSize.all.associateWith { quality -> owner.totalSize(quality) }
            (owner.first.value as MutableLiveData<Any?>).postValue(ProgressUpdate(LinkedHashMap(value), processed, total))
        }
        (owner.second.value as MutableLiveData<Any?>).postValue(true)
    }
}
