package com.callalor.tv.erictvinstaller

/**
 * Repli de domaine pour les adresses IPTV : si l'URL porte l'un des domaines connus,
 * l'équivalent sur l'autre domaine est proposé en second choix.
 */
object UrlFallback {
    private val MAIN_DOMAINS = listOf("primary-tv.example", "backup-tv.example")

    /** [url] en tête, puis son équivalent sur l'autre domaine ; seule l'URL d'origine si aucun
     *  domaine connu n'y figure. */
    fun candidates(url: String): List<String> {
        val alternates = alternates(url)
        return (listOf(url) + alternates).distinct()
    }

    private fun alternates(url: String): List<String> {
        // Matches anywhere in the URL. If both domains appear, the first listed wins, and replace
        // swaps every occurrence.
        val current = MAIN_DOMAINS.firstOrNull { url.contains(it) } ?: return emptyList()
        val other = MAIN_DOMAINS.first { it != current }
        return listOf(url.replace(current, other))
    }
}
