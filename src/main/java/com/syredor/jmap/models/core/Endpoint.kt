/*
 * Describes a named server endpoint and rewrites URLs between endpoints by editing the host. An
 * endpoint's urlPrefix marks its hosts, and an empty prefix means the plain host. The
 * three-argument convertUrl swaps one prefix for another inside the host. The two-argument
 * convertUrl replaces the host with the target's appUrl host.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.JsonClass
import java.net.URI

@JsonClass(generateAdapter = true)
data class Endpoint(
    val name: String,
    val appUrl: String,
    val isRestricted: Boolean,
    val urlPrefix: String
) {
    companion object {
        private const val WWW = "www"
        private const val DOT = "."
        fun convertUrl(url: String, from: Endpoint, to: Endpoint): String {
            if (from != to)  {
                URI.create(url).host?.let { originalHost ->
                    var newUrl = if (from.urlPrefix == "") {
                        if (originalHost.startsWith(WWW)) {
                            url.replace(originalHost, originalHost.replace(WWW, to.urlPrefix))
                        } else {
                            url.replace(originalHost, to.urlPrefix + originalHost)
                        }
                    } else {
                        url.replace(originalHost, originalHost.replace(from.urlPrefix, to.urlPrefix))
                    }
                    if (to.urlPrefix == "") {
                        URI.create(newUrl).rawAuthority.also { host ->
                            if (host.startsWith(DOT)) newUrl = newUrl.replaceFirst(host, "$WWW$host")
                        }
                    }
                    return newUrl
                }
                return url
            }
            return url
        }

        /**
         * Returns the url unchanged when its host equals the target's appUrl host or one of two
         * app-host variants made from it by string replacement. Otherwise the host is swapped for
         * the appUrl host. The url is also returned unchanged when either URI has no host.
         */
        fun convertUrl(url: String, to: Endpoint): String {
            val newHost = URI.create(url).host
            val defaultHost = URI.create(to.appUrl).host
            return if (newHost != null && defaultHost != null) {
                when {
                    newHost == defaultHost -> url
                    newHost == defaultHost.replace(".syredor.com", "app.syredor.com") -> url
                    newHost == defaultHost.replace("www.syredor.com", "app.syredor.com") -> url
                    else -> url.replace(newHost, defaultHost)
                }
            } else url
        }
    }
}
