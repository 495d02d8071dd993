package app.imagecache

/** The JPEG quality each image size is written with. */
enum class CompressQuality(val quality: Int) {
    SMALL(25),
    MEDIUM(50),
    LARGE(75),
    ORIGINAL(100),
}
