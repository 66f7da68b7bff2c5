package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.max

/**
 * Politique pure des reprises en replay/différé.
 */
object CatchupStreamGapPolicy {
    const val BODY_END_CONFIRM_DELAY_MS = 250L

    /**
     * Catch-up reconnections are kept at least 2.5 s after the last close. Other content types
     * keep the caller's default.
     */
    const val CATCHUP_STREAM_GAP_MIN_MS = 2500L

    /** Tranche d'attente d'un arrêt différé au départ d'une relance catch-up. */
    const val CATCHUP_WAIT_SLICE_MS = 100L

    /** Valeur neutre utilisée quand aucun socket n'a encore été libéré. */
    const val NO_BODY_CLOSE = -1L

    /** Valeur neutre du générateur d'arrêts différés. */
    const val NO_PENDING_STOP_GENERATION = Long.MIN_VALUE

    /** Contenu replay ou retour différé. */
    fun isCatchup(contentTypeHint: String?): Boolean =
        contentTypeHint == "REPLAY" || contentTypeHint == "TIMESHIFT"

    /** Délai minimal entre deux connexions. Hors catch-up, la valeur par défaut est conservée. */
    fun streamGapMinMs(contentTypeHint: String?, defaultMs: Long): Long =
        if (isCatchup(contentTypeHint)) CATCHUP_STREAM_GAP_MIN_MS else defaultMs

    /** Temps réellement encore nécessaire avant d'ouvrir le prochain socket. */
    fun waitMs(sinceLastCloseMs: Long, minGapMs: Long, budgetMs: Long): Long {
        // A negative elapsed time, for example when the clock steps backwards, is treated as no
        // time elapsed. The full gap is then required.
        val since = sinceLastCloseMs.coerceAtLeast(0L)
        // When the budget is exhausted or negative, there is no wait at all, even if the gap is
        // not yet met.
        if (since >= minGapMs || budgetMs <= 0L) return 0L
        // Example: 1000 ms since the close, a 2500 ms gap and an 800 ms budget give 800. With a
        // 3000 ms budget the result is 1500.
        return (minGapMs - since).coerceAtMost(budgetMs)
    }

    /** Attente restante, bornée par le budget encore disponible depuis le début de l'attente. */
    fun nextSleepMs(
        nowMs: Long,
        startedAtMs: Long,
        lastClosedAtMs: Long,
        minGapMs: Long,
        capMs: Long,
    ): Long {
        // The cap shrinks by the time already spent waiting. Example: cap 3000, waiting started
        // 1000 ms ago, close was 500 ms ago, gap 2500. The gap leaves 2000 and the budget leaves
        // 2000, so the result is 2000.
        return waitMs(nowMs - lastClosedAtMs, minGapMs, capMs - (nowMs - startedAtMs))
    }

    /** Découpe l'attente catch-up en tranches de CATCHUP_WAIT_SLICE_MS. */
    fun sliceMs(sleepMs: Long, catchupWait: Boolean): Long =
        if (catchupWait) sleepMs.coerceAtMost(CATCHUP_WAIT_SLICE_MS) else sleepMs

    /** Vrai quand une relance live attendait déjà pendant qu'une autre lecture a été demandée. */
    fun liveLaunchIsStale(
        contentTypeHint: String?,
        playRequestSeq: Long,
        myPlayRequestStamp: Long,
    ): Boolean =
        contentTypeHint == "LIVE" && playRequestSeq != myPlayRequestStamp

    /** Retourne la meilleure date à conserver pour surveiller l'avancement strict. */
    fun strictRecoveryProgressReference(
        currentReferenceMs: Long,
        lastIncreaseAtMs: Long,
    ): Long = max(currentReferenceMs, lastIncreaseAtMs)

    /** Le listener est reposé au lancement de la lecture pour les contenus catch-up. */
    fun listenerReposeOnPlay(contentTypeHint: String?): Boolean =
        isCatchup(contentTypeHint)

    /** Une libération VLC sur Android ne marque une fermeture qu'en catch-up,
     * et seulement si le flux a déjà été ouvert une fois. */
    fun androidReleaseMarksClose(catchupSession: Boolean, streamOpenedOnce: Boolean): Boolean =
        catchupSession && streamOpenedOnce

    /** La fin du corps ne ferme la connexion que si tout est calme et
     * qu'aucune connexion n'est encore ouverte. */
    fun bodyEndClosesConnection(quiet: Boolean, openConnections: Int): Boolean =
        quiet && openConnections == 0

    /** Aucune nouvelle connexion ne doit commencer pendant le court délai de
     * confirmation du signal terminal. */
    fun bodyEndIsQuiet(callsStartedAtBodyEnd: Long, callsStartedNow: Long, liveCalls: Int): Boolean =
        callsStartedAtBodyEnd == callsStartedNow && liveCalls == 0

    /** Vrai si le transfert a atteint la taille annoncée par le serveur. */
    fun bodyFullyReceived(bytesRead: Long, announcedLength: Long): Boolean =
        announcedLength > 0L && bytesRead >= announcedLength

    /** Vrai si une fermeture a été notée et qu'aucun appel n'a démarré depuis. */
    fun bodyStillClosed(
        closedAtCallsStarted: Long,
        callsStartedNow: Long,
    ): Boolean = closedAtCallsStarted != NO_BODY_CLOSE &&
        closedAtCallsStarted == callsStartedNow

    /** Progression de remplissage : pourcentage entre 1 et 99, en hausse. */
    fun bufferingIsFillProgress(previousPct: Int, pct: Int): Boolean =
        pct in 1..99 && pct > previousPct

    /** Actif tant que la dernière hausse date de moins de stallMs. */
    fun fillHoldActive(lastIncreaseAtMs: Long, nowMs: Long, stallMs: Long): Boolean =
        lastIncreaseAtMs > 0L && nowMs - lastIncreaseAtMs < stallMs

    /** En catch-up, l'arrêt VLC ne marque la fermeture que pour un flux fermé non marqué. */
    fun vlcStopMarksClose(
        catchupSession: Boolean,
        closedUnmarkedStream: Boolean,
        marksOutsideCatchup: Boolean,
    ): Boolean = if (catchupSession) closedUnmarkedStream else marksOutsideCatchup

    /** Hors catch-up toujours ; en catch-up, sauf si la fin du corps a déjà fermé la connexion. */
    fun teardownMarksClose(catchupSession: Boolean, bodyEndedAndClosed: Boolean): Boolean =
        !catchupSession || !bodyEndedAndClosed

    /** Une attente n'est requise que si le relais ne peut pas reprendre. */
    fun gapRequiredBeforeLaunch(relayResumable: Boolean): Boolean = !relayResumable

    /** Relance catch-up périmée après l'attente : arrêt demandé, nouvelle demande
     * de lecture ou arrêt en attente pour cette génération. */
    fun launchIsStaleAfterGap(
        catchupSession: Boolean,
        teardownRequestState: Int,
        playRequestSeq: Long,
        myPlayRequestStamp: Long,
        pendingStopGeneration: Long,
        myGeneration: Long,
        pendingStopsIgnoringGeneration: Int,
    ): Boolean = catchupSession && (
        teardownRequestState >= 2 ||
            playRequestSeq != myPlayRequestStamp ||
            pendingStopsIgnoringGeneration > 0 ||
            pendingStopGeneration >= myGeneration
        )

    /** En catch-up, l'attente maximale ajoute l'intervalle minimal à la valeur par défaut. */
    fun maxWaitMs(catchupWait: Boolean, minGapMs: Long, defaultMaxWaitMs: Long): Long =
        if (catchupWait) minGapMs + defaultMaxWaitMs else defaultMaxWaitMs

    /** Une relance sur la même URL n'attend l'intervalle qu'en catch-up, hors contexte live. */
    fun sameUrlRelaunchWaitsGap(isLiveContext: Boolean, catchupSession: Boolean): Boolean =
        !isLiveContext && catchupSession
}
