package com.callalor.tv.erictvinstaller.iptv

/**
 * État mutable associé à [ExoForbiddenRetryPolicy] : compteur d'essais consommés
 * et drapeau de retry en attente.
 */
class ExoForbiddenRetryState(private val mode: ExoEngineMode) {

    /** Index du prochain essai (0 = avant le 1er retry, +1 par [onError] retry autorisé). */
    var attempt: Int = 0
        private set

    /** `true` entre l'armement d'un retry et son abandon, sa confirmation ou un reset. */
    @Volatile var pending: Boolean = false
        private set

    /**
     * Appelé sur chaque erreur. Consomme un retry du budget si applicable
     * et arme [pending]. Retourne le délai à appliquer (cf.
     * [ExoForbiddenRetryPolicy.delayMsFor]).
     */
    fun onError(httpStatus: Int, playbackConfirmed: Boolean): Long? {
        // The delay comes from the attempt before the increment. The first 403 gets 1500 ms and
        // leaves attempt at 1.
        val delay = ExoForbiddenRetryPolicy.delayMsFor(mode, httpStatus, playbackConfirmed, attempt)
        if (delay == null) {
            // A refused error clears pending but keeps attempt, so the used budget stays used
            // until confirmation or reset.
            pending = false
            return null
        }
        attempt += 1
        pending = true
        return delay
    }

    /** Le retry armé a été annulé. */
    fun onRetryAbandoned() {
        pending = false
    }

    /** Lecture confirmée : remise à 0. */
    fun onPlaybackConfirmed() {
        // Confirmed playback restores the full budget of three retries.
        attempt = 0
        pending = false
    }

    /** Reset complet. */
    fun reset() {
        attempt = 0
        pending = false
    }
}
