/*
 * Pairs a file with its optional raw bytes and gives the pair value semantics, so that equality
 * and hashing compare the byte array by content rather than by reference.
 */
package app.storage.json

import java.io.File

class EmailContent(
    val file: File,
    val content: ByteArray?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EmailContent

        if (file != other.file) return false
        // contentEquals treats two null arrays as equal.
        if (!content.contentEquals(other.content)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = file.hashCode()
        result = 31 * result + content.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "EmailContent(file=$file, content=${content.contentToString()})"
    }
}
