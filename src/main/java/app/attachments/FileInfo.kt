package app.attachments

/** A file's name, location (a content URI, or the page's file id), MIME type and size in bytes. */
data class FileInfo(val name: String, val url: String, val type: String, val size: Long) {
    val fileName: String get() = name
    val mimeType: String get() = type
    val uri: String get() = url

    fun size(): Long = size

    fun sizeInBytes(): Long = size

    /** A resized copy is kept only when it is smaller than this file. */
    fun maxSize(): Long = size
}
