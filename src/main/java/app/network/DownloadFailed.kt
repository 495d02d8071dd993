/*
 * Download result carrying a readable reason why the download failed.
 */
package app.network

class DownloadFailed(val reason: String) : DownloadResult()
