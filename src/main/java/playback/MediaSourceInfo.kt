package playback

/** The media source whose tracks were prepared. */
interface MediaSourceInfo
