package app.files

import android.net.Uri
import app.coroutine.CoroutineTasks
import app.network2.ContentUriSizer
import kotlinx.coroutines.CoroutineScope

/**
 * Imports one shared file: checks that [uri] can be read and reads its name, type and size (a
 * FileInfo), or throws FileNotFoundException.
 */
class ImportFileLambda(
    private val helper: ContentUriSizer,
    private val uri: Uri,
    private val continuation: Any?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = CoroutineTasks(4, helper, uri).execute()
}
