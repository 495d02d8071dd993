package app.network

import android.app.job.JobScheduler
import android.content.Context

/**
 * Looks up a system service by kind, for lazy {}: 4 is the job scheduler.
 */
class SystemServiceFactory(private val context: Context, private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        4 -> context.getSystemService(JobScheduler::class.java)
        else -> throw IllegalArgumentException("Unknown kind: $kind")
    }
}
