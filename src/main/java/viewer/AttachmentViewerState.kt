package viewer

/** Which view the attachment viewer shows. */
enum class AttachmentViewerState {
    PDF_VIEWER,
    IMAGE_VIEWER,
    VIDEO_VIEWER,
    WEB_VIEWER,
    UNSUPPORTED_VIEWER,
}
