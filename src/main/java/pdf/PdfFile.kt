package pdf

/** The downloaded PDF the viewer shows. */
class PdfFile(val path: String)
