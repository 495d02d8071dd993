package scripts

/** Turns a length in device pixels into a CSS pixel length for the page, e.g. 96 at 3.0 gives "32.0px". */
class PixelFormatter(val density: Float, val mode: Int) : (Int) -> String {
    override fun invoke(pixels: Int): String = "${pixels / density}px"
}
