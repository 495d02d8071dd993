package converters

import app.network.AppLogger
import app.storage.json.EmailContent
import java.io.File
import java.io.IOException

/**
 * The stored email column back to its content: the path of the file holding the compressed
 * response. A missing path or an unreadable file gives null.
 */
fun readEmailFile(filePath: String?): EmailContent? {
    if (filePath == null) return null
    val file = File(filePath)
    return try {
        EmailContent(file, file.readBytes())
    } catch (e: IOException) {
        AppLogger.logError("Converters", "Failed reading email content from disk.", e)
        null
    }
}

/**
 * The email content to its stored column: the bytes are written to the content's file, whose
 * path is stored.
 */
fun writeEmailFile(content: EmailContent?): String? {
    if (content == null) return null
    content.file.parentFile?.mkdirs()
    content.content?.let { content.file.writeBytes(it) }
    return content.file.path
}
