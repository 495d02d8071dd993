package io.sentry

import java.io.File
import java.io.FilenameFilter

/**
 * Kind 0 defers to the owner's name check; otherwise ".jpg" files with a numeric name
 * are handed to the replay cache and never accepted.
 */
class ReplayFrameFilter(@JvmField val owner: Any?, @JvmField val kind: Int) : FilenameFilter {

    /**
     * Kind 0 delegates to the owner's check. Any other kind always returns false, so the listing
     * itself is empty.
     */
    override fun accept(dir: File?, name: String?): Boolean = when (kind) {
        0 -> (owner as w_2).a(name)
        else -> {
            val localCache = owner as io.sentry.android.replay.i_2
            // A null name throws here.
            if (name!!.endsWith(".jpg")) {
                val file = File(dir, name)
                // Only ".jpg" files whose base name parses as a Long are passed on, with that
                // number.
                val timestamp = file.nameWithoutExtension.toLongOrNull()

                if (timestamp != null) {
                    localCache.e(file, timestamp, null)
                }
            }
            false
        }
    }
}
