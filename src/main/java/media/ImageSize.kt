package media

/** The sizes a shared image can be sent in; ORIGINAL is the file as shared. */
enum class ImageSize {
    SMALL,
    MEDIUM,
    LARGE,
    ORIGINAL;

    companion object {
        @JvmField
        val all: List<ImageSize> = values().toList()
    }
}
