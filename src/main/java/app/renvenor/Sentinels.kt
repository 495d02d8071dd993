package app.renvenor

import viewer.AttachmentViewerState

internal object Sentinels {
    /** The state that shows the file's name and size instead of its content. */
    val UNSUPPORTED_VIEWER = AttachmentViewerState.UNSUPPORTED_VIEWER
}
