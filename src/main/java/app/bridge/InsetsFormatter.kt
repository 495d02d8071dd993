package app.bridge

/**
 * Turns an inset in pixels into CSS pixels for the page: [px] divided by the scaled [density].
 */
class InsetsFormatter(val density: Float, val kind: Int) : (Int) -> Any {
    override fun invoke(px: Int): Any = "${px / density}px"
}
