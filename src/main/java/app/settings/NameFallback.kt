package app.settings

/** The name for a resized copy of a file whose name has no extension: the name, then the suffix. */
class NameFallback(private val kind: Int, private val baseName: String, private val suffix: String) : () -> String {
    override fun invoke(): String = baseName + suffix
}
