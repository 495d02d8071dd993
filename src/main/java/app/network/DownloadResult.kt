package app.network

/** What a DownloadManager row says about a download: still running, failed, or done. */
abstract class DownloadResult

/** A running download, with the share received so far in percent. */
class DownloadProgress(val progress: Float) : DownloadResult()
