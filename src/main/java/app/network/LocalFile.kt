/*
 * Download result holding the decoded local location of a finished download.
 */
package app.network

class LocalFile(val location: String) : DownloadResult()
