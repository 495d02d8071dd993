/*
 * Copies the cookies stored for the API URL and the base URL over to the same URLs as converted
 * from one Endpoint to another. Both URLs go through Endpoint.convertUrl with the same from and to
 * endpoints. Each cookie is set one at a time on its converted URL, and then the cookie manager is
 * flushed once. The source cookies are not removed, so both sets remain afterwards.
 */
package app.push.cache

import app.cookies.CookieUtils
import app.network.AppLogger
import com.syredor.jmap.models.core.Endpoint
import app.usecase.Predicate
import util.Extensions

class TransferCookiesUseCase : Predicate<TransferCookiesUseCaseParams> {

    fun transferCookies(params: TransferCookiesUseCaseParams) {
        val apiUrl = params.apiUrl
        val apiFromEndpoint = params.fromEndpoint
        val apiToEndpoint = params.toEndpoint
        val convertedApiUrl = Endpoint.convertUrl(
            apiUrl,
            apiFromEndpoint,
            apiToEndpoint,
        )

        val baseUrl = params.baseUrl
        val baseFromEndpoint = params.fromEndpoint
        val baseToEndpoint = params.toEndpoint
        val convertedBaseUrl = Endpoint.convertUrl(
            baseUrl,
            baseFromEndpoint,
            baseToEndpoint,
        )
        // Cookies are read from the original URLs. A null result means nothing is copied for that
        // URL.
        val apiCookies = CookieUtils.getCookie2(apiUrl)
        val baseCookies = CookieUtils.getCookie2(baseUrl)
        AppLogger.logInfo(Extensions.logTag(this), "Existing cookies for $apiUrl")
        AppLogger.logInfo(Extensions.logTag(this), "Existing cookies for $baseUrl")
        // The header is split on "; " so each name=value pair becomes its own setCookie call,
        // because setCookie takes a single cookie.
        apiCookies?.split("; ")?.forEach {
            AppLogger.logInfo(Extensions.logTag(this), "Setting cookie for $convertedApiUrl")
            CookieUtils.cookieManager.value.setCookie(convertedApiUrl, it)
        }
        baseCookies?.split("; ")?.forEach {
            AppLogger.logInfo(Extensions.logTag(this), "Setting cookie for $convertedBaseUrl")
            CookieUtils.cookieManager.value.setCookie(convertedBaseUrl, it)
        }
        // Flushes once, after both loops, so every cookie set above is written out together.
        CookieUtils.cookieManager.value.flush()
        AppLogger.logInfo(Extensions.logTag(this), "Stored cookies for $convertedApiUrl")
        AppLogger.logInfo(Extensions.logTag(this), "Stored cookies for $convertedBaseUrl")
    }

    override fun invoke(params: TransferCookiesUseCaseParams) = transferCookies(params)
}
