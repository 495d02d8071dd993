package androidx.media2.player

/** The app's name for media2's MediaPlayer. */
typealias d1_2 = MediaPlayer
