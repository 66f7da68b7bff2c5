package com.callalor.tv.erictvinstaller.iptv

/**
 * Décisions pures du chaînage de morceaux du direct différé : ajout d'un morceau suivant avant la
 * fin du courant, plan de son URL et calcul des positions continues sur la chaîne de morceaux.
 */
object TimeshiftChainPolicy {

    const val ENABLED = true
    /** Durée minimale d'un morceau pour autoriser l'ajout de son suivant. */
    const val MIN_PIECE_DURATION_MS = 60_000L
    /** Marge avant la fin du courant sous laquelle un suivant absent est abandonné. */
    const val NEXT_READY_DEADLINE_MS = 3_000L
    /** Le suivant doit être ajouté au moins 8 s avant la fin du morceau courant. */
    const val MIN_REMAINING_AT_APPEND_MS = 8_000L
    /** Anticipation retranchée à la fin du courant pour choisir la minute d'URL du suivant. */
    const val CLIP_PREROLL_MS = 4_000L
    /** Distance minimale entre la fin du morceau courant et le direct. */
    const val MIN_LIVE_DISTANCE_MS = 15_000L
    /** Rognage maximal accepté au début de l'URL du suivant. */
    const val MAX_CLIP_MS = 120_000L
    const val CLIP_MIN_OVERLAP_MS = 0L
    const val CLIP_WITH_DISCONTINUITY = true

    /** Étape décidée pour l'ajout du suivant. */
    enum class AppendStep { APPEND, WAIT_GAP, WAIT_RESUME, REFUSE }

    /** Décision d'ajout du suivant : étape, attente éventuelle et motif de refus. */
    data class AppendDecision(
        val step: AppendStep,
        val waitMs: Long = 0,
        val refusal: Refusal? = null,
    )

    /**
     * Décide l'ajout du suivant. Les refus sont testés dans l'ordre : interrupteur, éligibilité,
     * échec déjà noté pour l'adresse, arrêt demandé, suivant déjà ajouté, corps rouvert, lecteur
     * arrêté, durée inconnue ou trop courte. Ensuite : attente du garde d'écart, attente de la
     * reprise de lecture, refus si le reste du morceau est sous [MIN_REMAINING_AT_APPEND_MS], sinon
     * ajout.
     */
    fun appendDecision(
        enabled: Boolean,
        ticketKnown: Boolean,
        failedForAddress: Boolean,
        stopRequested: Boolean,
        nextPending: Boolean,
        bodyStillClosed: Boolean,
        engineAlive: Boolean,
        playWhenReady: Boolean,
        pieceDurationMs: Long,
        piecePositionMs: Long,
        sinceBodyCloseMs: Long,
    ): AppendDecision = when {
        /**
         * The first matching condition wins, so a refusal always names the earliest failed check.
         */
        !enabled -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.SWITCH_OFF)
        !ticketKnown -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.NOT_ELIGIBLE)
        failedForAddress -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.ALREADY_FAILED)
        stopRequested -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.STOPPING)
        nextPending -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.NEXT_PENDING)
        !bodyStillClosed -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.BODY_REOPENED)
        !engineAlive -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.ENGINE_NOT_PLAYING)
        /**
         * A zero or negative duration is reported as unknown before the length check, so it is
         * never labelled too short.
         */
        pieceDurationMs <= 0 -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.NO_DURATION)
        pieceDurationMs < MIN_PIECE_DURATION_MS -> AppendDecision(AppendStep.REFUSE, refusal = Refusal.TOO_SHORT)
        else -> {
            val gapRemaining = gapRemainingMs(sinceBodyCloseMs)
            when {
                // The gap wait takes priority over a paused player; waitMs carries the remaining
                // gap so the caller can retry later.
                gapRemaining > 0L -> AppendDecision(AppendStep.WAIT_GAP, waitMs = gapRemaining)
                !playWhenReady -> AppendDecision(AppendStep.WAIT_RESUME)
                // A negative position counts as 0. Example: duration 90_000, position 85_000
                // leaves 5_000, below 8_000, so the result is TOO_LATE.
                pieceDurationMs - piecePositionMs.coerceAtLeast(0) < MIN_REMAINING_AT_APPEND_MS ->
                    AppendDecision(AppendStep.REFUSE, refusal = Refusal.TOO_LATE)
                else -> AppendDecision(AppendStep.APPEND)
            }
        }
    }

    /** Un motif commençant par « saut » ne compte pas comme un échec. */
    fun failureCounts(reason: String): Boolean = !reason.startsWith("saut")

    /** Reste d'attente du garde d'écart serveur depuis la fermeture du corps. */
    fun gapRemainingMs(sinceBodyCloseMs: Long): Long =
        CatchupStreamGapPolicy.waitMs(sinceBodyCloseMs, 2500L, 2500L)

    /** Fin murale du morceau, ou `null` si sa durée est inconnue. */
    fun pieceEndWallClockMs(pieceStartWallClockMs: Long, pieceDurationMs: Long): Long? =
        if (pieceDurationMs > 0L) pieceStartWallClockMs + pieceDurationMs else null

    /**
     * pieceStartWallClockMs equals urlStart plus clipStart. Example: 180_000 + 5_000 = 185_000.
     */
    data class NextPiecePlan(
        val urlStartWallClockMs: Long,
        val windowEndWallClockMs: Long,
        val clipStartMs: Long,
        /** Début mural du contenu du suivant (début d'URL + rognage). */
        val pieceStartWallClockMs: Long,
    )

    /**
     * The first group of values comes from appendDecision; the values from NEAR_LIVE onward come
     * from planNextPiece.
     */
    enum class Refusal(val label: String) {
        SWITCH_OFF("interrupteur_eteint"),
        NOT_ELIGIBLE("non_concerne"),
        ALREADY_FAILED("echec_deja_note"),
        STOPPING("arret_demande"),
        NEXT_PENDING("suivant_deja_ajoute"),
        BODY_REOPENED("prise_rouverte"),
        ENGINE_NOT_PLAYING("lecteur_arrete"),
        NO_DURATION("sans_duree"),
        TOO_SHORT("morceau_trop_court"),
        TOO_LATE("trop_tard"),
        NEAR_LIVE("trop_pres_du_direct"),
        PROGRAM_CHANGE("changement_de_programme"),
        OUT_OF_ARCHIVE("hors_archive"),
        SAME_MINUTE("meme_minute"),
        NOT_AHEAD("pas_en_avant"),
        CLIP_TOO_LONG("rognage_trop_long"),
    }

    /**
     * planNextPiece always sets exactly one of plan and refusal.
     */
    data class PlanResult(val plan: NextPiecePlan?, val refusal: Refusal?)

    /**
     * Plan du morceau suivant après la fin du courant. Refus dans l'ordre : fin trop proche du
     * direct, fin au-delà du programme, fin hors archive, minute d'URL identique à celle du courant,
     * rognage hors de [0, MAX_CLIP_MS], suivant qui ne commence pas après le courant.
     */
    fun planNextPiece(
        pieceEndWallClockMs: Long,
        currentPieceStartWallClockMs: Long,
        currentUrlStartWallClockMs: Long,
        programEndWallClockMs: Long,
        nowMs: Long,
        absoluteMinWallClockMs: Long,
        clipMinOverlapMs: Long = 0L,
    ): PlanResult {
        /**
         * The end must be at least 15 s behind now. Example: now 1_000_000 and end 990_000 is
         * above 985_000, so the result is NEAR_LIVE.
         */
        if (pieceEndWallClockMs > nowMs - MIN_LIVE_DISTANCE_MS) {
            return PlanResult(null, Refusal.NEAR_LIVE)
        }
        /**
         * An end exactly equal to the program end is also refused.
         */
        if (pieceEndWallClockMs >= programEndWallClockMs) {
            return PlanResult(null, Refusal.PROGRAM_CHANGE)
        }
        if (pieceEndWallClockMs < absoluteMinWallClockMs) {
            return PlanResult(null, Refusal.OUT_OF_ARCHIVE)
        }
        /**
         * The URL minute is chosen from a point CLIP_PREROLL_MS before the end of the current
         * piece.
         */
        val windowEnd = TimeshiftUrlPlanPolicy.windowEndMs(pieceEndWallClockMs, nowMs)
        val urlStart = TimeshiftUrlPlanPolicy.urlStartMinuteMs(
            pieceEndWallClockMs - CLIP_PREROLL_MS,
            absoluteMinWallClockMs,
            windowEnd,
        )
        /**
         * The current URL start is truncated to its minute. Example: 125_000 becomes 120_000, so
         * any urlStart at or below 120_000 is refused.
         */
        if (urlStart <= (currentUrlStartWallClockMs / 60_000L) * 60_000L) {
            return PlanResult(null, Refusal.SAME_MINUTE)
        }
        /**
         * Offset into the next URL where the current piece ends. Example: end 185_000 and urlStart
         * 180_000 give a clip of 5_000. A negative value means the URL starts after that end.
         */
        val clipStart = pieceEndWallClockMs - urlStart
        if (clipStart !in 0..MAX_CLIP_MS) return PlanResult(null, Refusal.CLIP_TOO_LONG)
        // Un rognage plus court que le chevauchement minimal est ramené à 0.
        val plannedClipStart = if (clipStart < clipMinOverlapMs) 0L else clipStart
        val pieceStart = urlStart + plannedClipStart
        /**
         * The next start must be strictly later than the current start, so nextOffsetMs always
         * grows along the chain.
         */
        if (pieceStart <= currentPieceStartWallClockMs) return PlanResult(null, Refusal.NOT_AHEAD)
        return PlanResult(
            NextPiecePlan(
                urlStartWallClockMs = urlStart,
                windowEndWallClockMs = windowEnd,
                clipStartMs = plannedClipStart,
                pieceStartWallClockMs = pieceStart,
            ),
            null,
        )
    }

    /** Position locale d'un seek continu ; `null` si la cible précède le morceau chargé. */
    fun localSeekTargetMs(offsetMs: Long, targetMs: Long): Long? =
        if (offsetMs <= 0L) targetMs else (targetMs - offsetMs).takeIf { it >= 0 }

    /**
     * KEEP also covers a missing next piece while the deadline is not yet reached.
     */
    enum class NextCheck { KEEP, DROP_NO_DURATION, DROP_NOT_READY }

    /**
     * Vérifie le suivant : abandon si sa durée est inconnue, ou s'il manque alors que la lecture du
     * courant arrive à moins de [NEXT_READY_DEADLINE_MS] de sa fin.
     */
    fun nextPieceCheck(
        nextKnown: Boolean,
        nextDurationKnown: Boolean,
        currentDurationMs: Long,
        currentPositionMs: Long,
    ): NextCheck = when {
        // A next piece without a known duration is dropped at once, whatever the current position.
        nextKnown && !nextDurationKnown -> NextCheck.DROP_NO_DURATION
        nextKnown -> NextCheck.KEEP
        // An unknown current duration never triggers the deadline. Example: duration 60_000 and
        // position 57_000 reach 60_000 − 3_000, so the next piece is dropped.
        currentDurationMs > 0 && currentPositionMs >= currentDurationMs - NEXT_READY_DEADLINE_MS ->
            NextCheck.DROP_NOT_READY
        else -> NextCheck.KEEP
    }

    /** Durée continue (−1 si inconnue) : offset du courant + sa durée locale. */
    fun continuousDurationMs(offsetMs: Long, localDurationMs: Long): Long =
        if (localDurationMs <= 0) -1L else if (offsetMs <= 0L) localDurationMs else offsetMs + localDurationMs

    /** Position continue : offset + position locale. */
    fun continuousMs(offsetMs: Long, localMs: Long): Long = if (offsetMs > 0 && localMs >= 0) offsetMs + localMs else localMs

    /**
     * `true` si au moins [maxFailures] échecs consécutifs ont eu lieu et que le dernier date de
     * moins de [cooldownMs].
     */
    fun disabledAfterFailures(
        consecutiveFailures: Int,
        lastFailureElapsedMs: Long,
        nowElapsedMs: Long,
        maxFailures: Int = 2,
        cooldownMs: Long = 6 * 60 * 60_000L,
    ): Boolean = consecutiveFailures >= maxFailures && (nowElapsedMs - lastFailureElapsedMs) < cooldownMs

    /**
     * Une erreur de chargement sur un item postérieur au courant, alors qu'un suivant est en
     * attente, fait échouer le chaînage.
     */
    fun loadErrorFailsChain(nextPending: Boolean, errorItemIndex: Int, currentItemIndex: Int): Boolean =
        nextPending && currentItemIndex >= 0 && errorItemIndex > currentItemIndex

    /** Offset continu du suivant : offset du courant + écart mural entre les débuts des deux morceaux. */
    fun nextOffsetMs(
        currentOffsetMs: Long,
        currentPieceStartWallClockMs: Long,
        nextPieceStartWallClockMs: Long,
    ): Long = currentOffsetMs + (nextPieceStartWallClockMs - currentPieceStartWallClockMs)

    /** Une relance reprend le chaînage sur la même adresse quand le morceau courant a un offset positif. */
    fun relaunchResumesChain(sameAddress: Boolean, currentPieceOffsetMs: Long): Boolean =
        sameAddress && currentPieceOffsetMs > 0L
}
