package util

import java.io.File
import java.util.Locale

object FileSizes {
    /** A byte count for people, in decimal units: 50000000 gives "50.0 MB". */
    @JvmStatic
    fun format(bytes: Long): String {
        if (bytes < 1000) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1000.0
        var unit = 0
        while (value >= 1000 && unit < units.size - 1) {
            value /= 1000
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** The bytes held by the files under [dir]. */
    @JvmStatic
    fun compute(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
