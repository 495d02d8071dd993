package app.messaging

import app.account.AccountRepository
import java.util.concurrent.Callable

/** Kind 4: downloads the blob at url and saves it as name; returns the saved file's path. */
class RepositoryCall(
    private val repository: AccountRepository,
    private val name: String,
    private val url: String,
    private val kind: Int,
) : Callable<Any> {
    override fun call(): Any =
        repository.attachmentManager.saveResponseBody(repository.jmapApi.downloadFile(url), name, url)
}
