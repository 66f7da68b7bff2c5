package com.callalor.tv.erictvinstaller.iptv

/**
 * Délais d'attente "anti-rafale" portail ([PortalTokenBucket]) — pas des délais réseau.
 *
 * Live / Radio (ou type inconnu) : attente courte ; autres contenus : [DEFAULT_MAX_WAIT_MS].
 */
object PortalThrottleWaitPolicy {
    /** Attente max pour les contenus non-Live. */
    const val DEFAULT_MAX_WAIT_MS: Long = 30_000L

    /** Attente max courte pour Live / Radio. */
    const val LIVE_MAX_WAIT_MS: Long = 500L

    /** Live / radio ou type absent : attente courte ; sinon attente par défaut. */
    fun vlcMaxWaitMs(contentTypeHint: String?): Long =
        if (contentTypeHint.isNullOrBlank() || contentTypeHint == "LIVE" || contentTypeHint == "RADIO") {
            // A null or blank hint counts as live. The match is case-sensitive, so "live" gets the
            // 30 s wait.
            LIVE_MAX_WAIT_MS
        } else {
            DEFAULT_MAX_WAIT_MS
        }
}
