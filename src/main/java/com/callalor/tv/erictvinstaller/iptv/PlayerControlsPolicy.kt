package com.callalor.tv.erictvinstaller.iptv

/**
 * Politique pure (sans Android) d'affichage/masquage des controles du lecteur video.
 */
object PlayerControlsPolicy {
    /** Delai max depuis une touche utilisateur pour considerer un reaffichage comme voulu. */
    const val USER_KEY_WINDOW_MS: Long = 3_000L

    /**
     * Visibilite initiale des controles a l'ouverture de la page lecteur.
     * - REPLAY : seulement si l'utilisateur vient d'appuyer sur une touche.
     * - Live radio : masques par defaut.
     * - Live TV et TIMESHIFT : visibles.
     * - VOD film/serie : visibles par defaut.
     */
    fun initialControlsVisible(
        contentType: String?,
        isLiveContext: Boolean,
        isRadioPlaybackContext: Boolean,
        suppressPlayerControls: Boolean,
        replayUserKeyRecent: Boolean
    ): Boolean = when {
        // Aucune barre de controles quel que soit le type de contenu.
        suppressPlayerControls -> false
        // REPLAY is checked before the live rules, so it overrides them.
        contentType == "REPLAY" -> replayUserKeyRecent
        // In effect, controls show unless this is live radio outside TIMESHIFT. Example: live
        // radio gives false; live TV, VOD and radio TIMESHIFT give true.
        !isLiveContext ||
            contentType == "TIMESHIFT" ||
            (isLiveContext && !isRadioPlaybackContext) -> true
        else -> false
    }

    /**
     * Le badge compact EN DIRECT / TIMESHIFT est affiche en lecture "live" ; il est masque
     * en VOD et en REPLAY. Independant de la visibilite des controles.
     */
    fun playbackBadgeVisible(contentType: String?, isLiveContext: Boolean): Boolean =
        contentType != "REPLAY" &&
            (isLiveContext || contentType == "TIMESHIFT")

    /**
     * Un reaffichage declenche par un changement d'URL n'est legitime que si une touche
     * utilisateur a ete pressee dans les [windowMs] dernieres ms.
     */
    fun controlsReshowOnUrlChange(lastKeyAtMs: Long, nowMs: Long, windowMs: Long = USER_KEY_WINDOW_MS): Boolean {
        // Zero or less means no key has been recorded.
        if (lastKeyAtMs <= 0L) return false
        val elapsed = nowMs - lastKeyAtMs
        // A negative elapsed time, from a clock going back, is rejected. The window is inclusive,
        // so exactly 3000 ms still counts.
        return elapsed in 0..windowMs
    }
}
