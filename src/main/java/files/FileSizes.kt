package files

import java.io.File

object FileSizes {
    /**
     * The bytes held by the files under [dir].
     */
    @JvmStatic
    fun compute(dir: File): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }
}
