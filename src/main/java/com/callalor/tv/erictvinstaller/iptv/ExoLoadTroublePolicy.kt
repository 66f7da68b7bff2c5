package com.callalor.tv.erictvinstaller.iptv

/**
 * Règles du gestionnaire d'instabilité load (CHARGE), sans dépendance à ExoPlayer.
 */
internal object ExoLoadTroublePolicy {

    /**
     * Temps de contenu Exo pour la fenêtre glissante CHARGE.
     * Sans lancement connu → windowMs ; sinon min(windowMs, temps écoulé depuis le lancement), jamais négatif.
     */
    fun contentWindowMs(windowMs: Long, launchedAtMs: Long, nowMs: Long): Long {
        if (launchedAtMs <= 0L) return windowMs.coerceAtLeast(0L)
        // For example, a 30,000 ms window with launch 12,000 ms ago gives 12,000. A clock earlier
        // than the launch gives 0.
        val sessionMs = nowMs - launchedAtMs
        return minOf(windowMs, sessionMs).coerceAtLeast(0L)
    }

    fun countsAsNetworkTrouble(wasCanceled: Boolean, httpStatus: Int): Boolean =
        !wasCanceled && (httpStatus !in 400..499)
}
