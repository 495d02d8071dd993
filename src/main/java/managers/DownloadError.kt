package managers

import app.network.DownloadResult

/** A download the system refused, with its reason. */
class DownloadError(val message: String) : DownloadResult()
