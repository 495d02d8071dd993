package app.cookies

import android.webkit.CookieManager

object CookieUtils {
    @JvmField
    val cookieManager = lazy { CookieManager.getInstance() }

    @JvmStatic
    fun getCookie2(url: String): String? = cookieManager.value.getCookie(url)

    /**
     * Splits a cookie string into name/value pairs. An entry without '=' or with nothing
     * after its first '=' is kept whole, paired with an empty value.
     */
    @JvmStatic
    fun parseCookies(cookie: String): List<Pair<String, String?>> {
        // Splitting on spaces as well leaves blank pieces after each "; ", which are dropped.
        // "a=1; b=" gives ("a","1") and ("b=","").
        return cookie.split(";", " ").filterNot { it.isBlank() }.map {
            val index = it.indexOf('=')
            if (index < 0 || index == it.lastIndex) {
                it to ""
            } else {
                it.substring(0, index) to it.substring(index + 1)
            }
        }
    }
}
