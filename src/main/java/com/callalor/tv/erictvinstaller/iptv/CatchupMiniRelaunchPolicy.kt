package com.callalor.tv.erictvinstaller.iptv

/**
 * Politique pure (testable sans device) du mini-lecteur catch-up : conservation au
 * relancement d'un même contenu (même type et même clé) et décision au BACK.
 */
object CatchupMiniRelaunchPolicy {
    /** Décision au BACK. */
    enum class BackDecision { MINI, EXIT }

    /**
     * Lecture confirmée : première image rendue, ou lecture en cours avec des
     * pistes uniquement audio.
     */
    fun playbackConfirmed(
        renderedFirstFrame: Boolean,
        playingLikeVlc: Boolean,
        trackTypes: List<Int>,
    ): Boolean = renderedFirstFrame || playingLikeVlc && ExoForbiddenRetryPolicy.audioOnlyPlayback(trackTypes)

    /**
     * Décision au BACK du plein écran catch-up :
     *  - lecture confirmée ou état inconnu (`null`) : MINI ;
     *  - relance en attente : MINI ;
     *  - sinon EXIT seulement si le lancement connu date d'au moins [graceMs].
     */
    fun decideOnBack(
        playbackConfirmed: Boolean?,
        retryPending: Boolean,
        sinceLaunchMs: Long,
        graceMs: Long = BACK_GRACE_MS,
    ): BackDecision =
        when {
            playbackConfirmed == null -> BackDecision.MINI
            playbackConfirmed -> BackDecision.MINI
            retryPending -> BackDecision.MINI
            sinceLaunchMs >= 0L && sinceLaunchMs >= graceMs -> BackDecision.EXIT
            else -> BackDecision.MINI
        }

    const val BACK_GRACE_MS = 15_000L

    fun keepMiniOnRelaunch(
        miniActive: Boolean,
        currentContentType: String?,
        currentKey: Any?,
        relaunchContentType: String?,
        relaunchKey: Any?,
    ): Boolean =
        miniActive &&
            currentContentType != null &&
            currentContentType == relaunchContentType &&
            currentKey != null &&
            relaunchKey != null &&
            currentKey == relaunchKey
}
