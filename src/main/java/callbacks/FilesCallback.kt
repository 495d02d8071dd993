package callbacks

import app.attachments.SharedAttachment

/** Receives the shared files once their size has been chosen. */
fun interface FilesCallback {
    fun invoke(files: List<SharedAttachment>)
}
