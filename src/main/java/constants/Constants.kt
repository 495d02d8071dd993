package constants

object Constants {
    /** Stands for a null value where null cannot be passed. */
    @JvmField
    val NULL = Any()
}
