package com.callalor.tv.erictvinstaller.iptv

/**
 * Décisions watchdog au démarrage : on continue la lecture dès qu'une image a été affichée
 * ou qu'un octet a été lu.
 */
internal object ReplayStartupWatchdogPolicy {
    enum class Decision {
        ADVANCE,
        GIVE_UP,
        KEEP_PLAYING_DEAF,
    }

    const val DEAF_REPROBE_MS = 7_000L

    /**
     * @param attempt tentative courante
     * @param sourcesCount nombre de réplicas
     * @param framesDisplayed nombre d'images affichées
     * @param bytesRead octets lus côté extracteur
     */
    fun decide(
        attempt: Int,
        sourcesCount: Int,
        framesDisplayed: Long,
        bytesRead: Long,
    ): Decision =
        if (framesDisplayed > 0L || bytesRead > 0L) {
            // Any frame or byte wins over the attempt count, so a stream that has started never
            // gives up here, even past the last replica.
            Decision.KEEP_PLAYING_DEAF
        } else if (attempt >= giveUpAttempt(sourcesCount)) {
            Decision.GIVE_UP
        } else {
            Decision.ADVANCE
        }

    /**
     * Example: zero sources give up at attempt 1, three sources at attempt 3.
     */
    fun giveUpAttempt(sourcesCount: Int): Int =
        // N=1 : un seul réplica — le deuxième empty watchdog (attempt >= 2) abandonne.
        if (sourcesCount <= 0) 1 else if (sourcesCount == 1) 2 else sourcesCount
}
