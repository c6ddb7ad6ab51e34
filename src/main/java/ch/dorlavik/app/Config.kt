/*
 * Keeps the app's fixed addresses, the media app's package and host, and the check that decides
 * whether a URL points to an internal host.
 */
package ch.dorlavik.app

import android.net.Uri

object Config {
    const val BASE_URL  = "https://portal.infra.site.example"
    const val START_URL = "https://portal.infra.site.example/dashboard.php"
    const val BOARDS_URL = "https://boards.site.example"

    const val JELLYFIN_PACKAGE = "org.jellyfin.mobile"
    const val JELLYFIN_HOST    = "plus.site.example"

    /**
     * Hosts considérés comme "internes" (le host lui-même ou l'un de ses sous-domaines).
     */
    val INTERNAL_HOSTS = listOf(
        "portal.infra.site.example",
        "boards.site.example",
        "roms.site.example",
        "infra.site.example",
        "site.example"
    )

    fun isInternal(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val host = Uri.parse(url).host ?: return false
            // The suffix check needs a leading dot, so boards.site.example matches "site.example"
            // and mysite.example does not. A URL that fails to parse, or has no host, returns
            // false.
            INTERNAL_HOSTS.any { host == it || host.endsWith(".$it") }
        } catch (e: Exception) { false }
    }
}
