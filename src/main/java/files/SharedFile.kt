package files

/** A file shared into the app: the compose layer's shared attachment. */
typealias SharedFile = app.attachments.SharedAttachment
