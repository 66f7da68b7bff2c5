package com.callalor.tv.erictvinstaller.iptv

/**
 * Garde pure du lancement Exo : attendre, de facon bornee, que la vue ait une surface
 * VALIDE avant de lancer ; a l'expiration on lance quand meme, ou on ejecte si la
 * tentative est perimee.
 */
object ExoFallbackSurfaceGate {

    /** Sentinelle : pas encore de premier passage post-layout mesure. */
    const val CLOCK_NOT_STARTED = -1L

    enum class Decision {
        /** Garde inactive ou couche deja valide : lancer tout de suite. */
        LAUNCH,

        /** Couche pas encore valide : reporter d'un court instant et re-evaluer. */
        WAIT,

        /** Garde armee mais expiree sans surface valide : lancer quand meme (pas de blocage). */
        LAUNCH_AFTER_TIMEOUT,

        /** Surface invalide sur une tentative perimee : ne pas lancer Exo. */
        EJECT_STALE,
    }

    /**
     * Temps attendu (ms) depuis le debut de l'horloge, jamais negatif.
     */
    fun waitedMs(clockStartMs: Long, nowMs: Long): Long {
        // Clamped so that a start time later than now gives 0, not a negative wait.
        return (nowMs - clockStartMs).coerceAtLeast(0L)
    }

    /**
     * Garde armee uniquement en live, sous override ou si tous les lancements live sont gardes.
     */
    fun guardArmed(
        mode: ExoEngineMode,
        forcedByOverride: Boolean,
        guardAllLiveLaunches: Boolean = false,
    ): Boolean =
        mode == ExoEngineMode.LIVE && (forcedByOverride || guardAllLiveLaunches)

    /**
     * Order matters here. A valid surface always launches, even on a stale attempt. A stale
     * attempt is ejected even after the timeout.
     */
    fun decide(
        guardArmed: Boolean,
        layoutAttached: Boolean,
        surfaceValid: Boolean,
        waitedMs: Long,
        waitMaxMs: Long = 1500L,
        stale: Boolean = false,
    ): Decision {
        // An unarmed gate never waits or ejects, even when the attempt is stale.
        if (!guardArmed) return Decision.LAUNCH
        if (layoutAttached && surfaceValid) return Decision.LAUNCH
        if (stale) return Decision.EJECT_STALE
        // With the default 1500 ms, a wait of 1499 gives WAIT and a wait of 1500 gives
        // LAUNCH_AFTER_TIMEOUT.
        if (waitedMs >= waitMaxMs) return Decision.LAUNCH_AFTER_TIMEOUT
        return Decision.WAIT
    }

    fun layoutStateLabel(layoutAttached: Boolean, surfaceValid: Boolean): String = when {
        !layoutAttached -> "aucune"
        surfaceValid -> "valide"
        else -> "invalide"
    }

    /** Libelle de l'etat de la surface au lancement. */
    fun launchLabel(
        decision: Decision,
        layoutAttached: Boolean,
        surfaceValid: Boolean,
        waitedMs: Long,
    ): String = when {
        // Checked first so a timed-out launch is always reported as not valid, whatever the view
        // state.
        decision == Decision.LAUNCH_AFTER_TIMEOUT ->
            "PAS valide au lancement (délai $waitedMs ms dépassé, vue ${layoutStateLabel(layoutAttached, surfaceValid)})"
        layoutAttached && surfaceValid ->
            if (waitedMs > 0) "valide au lancement (attendue $waitedMs ms)" else "valide au lancement"
        !layoutAttached -> "aucune vue au lancement"
        else -> "PAS valide au lancement"
    }

    /** Demarre l'horloge d'attente au premier passage (si pas deja demarree). */
    fun clockStartMs(firstPassAtMs: Long, nowMs: Long): Long =
        if (firstPassAtMs == CLOCK_NOT_STARTED) nowMs else firstPassAtMs
}
