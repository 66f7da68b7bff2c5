package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Politique pure de la relecture différée du compte : tant que l'état local ne correspond pas à
 * la cible servie, des relectures du compte sont demandées aux paliers +2 / +5 / +10 min après
 * la consigne ; la série s'arrête dès que l'état local est conforme, ou après le dernier palier.
 *
 * Sans Android ni horloge : l'appelant passe l'instant courant et l'état ([ConvergenceState])
 * qu'il conserve entre deux appels. La politique renvoie le nouvel état, le journal et
 * l'éventuelle demande à émettre.
 */
object AccountConvergencePolicy {

    /** Délai au-delà duquel une relecture demandée sans fin de traitement signalée est close. */
    const val IN_FLIGHT_TIMEOUT_MS = 180000L

    /** Paliers de relecture différée après le tour ayant déclenché la série, en minutes. */
    val DELAYS_MIN: List<Int> = listOf(2, 5, 10)

    /** Paliers de relecture différée, en millisecondes. */
    val DELAYS_MS: List<Long> = DELAYS_MIN.map { it * 60000L }

    /** Nombre maximal de relectures différées (dérivé des paliers). */
    val MAX_REFRESHES: Int get() = DELAYS_MIN.size

    /** Tentatives max quand la demande n'a pas pu être LANCÉE (boîtier occupé) : pas de perte d'étape. */
    const val MAX_NOT_LAUNCHED = 3

    /** Libellé du palier annoncé dans le journal. */
    fun stepLabel(step: Int): String {
        // Clamps any step to a valid palier, so -1 (no relecture awaited) reads "+2 min" and 3
        // (after the last palier) reads "+10 min".
        val i = step.coerceIn(0, DELAYS_MIN.size - 1)
        return "+${DELAYS_MIN[i]} min"
    }

    /**
     * Mode voyage attendu : celui servi s'il est connu, sinon déduit du scope servi ; null si la
     * cible n'est pas évaluable.
     */
    fun expectedTravelMode(
        servedScope: String,
        localTravelMode: Boolean? = true,
        servedTravelActive: Boolean? = null
    ): Boolean? {
        // A served travel value wins over the scope: scope "global" with servedTravelActive = true
        // still expects travel mode on.
        if (servedTravelActive != null) return servedTravelActive
        return when (servedScope.trim().lowercase()) {
            "global" -> false
            // Scope « subscription » : cible non évaluable quand le poste est explicitement hors voyage.
            "subscription" -> if (localTravelMode == false) null else true
            else -> null
        }
    }

    /** État local conforme à la cible servie (ou cible non évaluable, ou mode local inconnu). */
    fun stateMatches(servedScope: String, localTravelMode: Boolean?, servedTravelActive: Boolean? = null): Boolean {
        val expected = expectedTravelMode(servedScope, localTravelMode, servedTravelActive) ?: return true
        // An unknown local mode counts as conforming, so it never keeps a series going.
        return localTravelMode == null || localTravelMode == expected
    }

    /**
     * Clé de série : jeton de la consigne (ou instant courant s'il est vide), suffixé du sens du
     * voyage servi quand il est connu.
     */
    fun seriesKey(token: String, servedTravelActive: Boolean?, nowMs: Long): String {
        // A blank token becomes a timestamp key, so each trigger with a blank token differs from
        // lastToken and can open a new series.
        val base = token.trim().ifBlank { "bascule@$nowMs" }
        // Because of this suffix, the same token with a flipped served travel value gives a new
        // key and so a new series.
        return if (servedTravelActive == null) base else "$base|voyage=${if (servedTravelActive) "1" else "0"}"
    }

    /**
     * Avance la série d'un passage : clôt la relecture en cours si elle est terminée ou expirée,
     * ouvre une série sur nouvelle consigne, puis émet la demande du palier dû.
     */
    internal fun step(state: ConvergenceState, input: ConvergenceInput): ConvergenceOutcome {
        val journal = ArrayList<String>(2)
        var series = state.series
        var lastToken = state.lastToken
        val subId = input.subscriptionId.trim()
        // Vrai quand une relecture en cours a été close à ce passage : aucun palier n'est alors émis.
        var currentHandled = false

        fun labelOf(step: Int): String = stepLabel(step)
        val matches = stateMatches(input.servedScope, input.localTravelMode, input.servedTravelActive)
        val stateLabel = ServerAddressSwitchPolicy.stateLabel(
            input.servedScope,
            input.localTravelMode,
            input.servedTravelActive
        )

        // --- Abandon : abonnement actif changé d'une relecture à l'autre. -------------------------
        if (series != null && series.subscriptionId != subId) {
            journal += "relecture différée du compte abandonnée : abonnement actif changé"
            series = null
        }

        // --- 1. Relecture en cours : terminée ou expirée ? ----------------------------------------
        if (series != null && series.awaitingSeq != 0L) {
            // The awaitingSeq > 0 guard keeps a -1 reservation from ever counting as done; only
            // the watchdog can close it.
            val essentialDone = input.completedSeq >= series.awaitingSeq && series.awaitingSeq > 0
            // Measured from awaitingSinceMs. 180000 ms is the 3 min named in the verdict below.
            val watchdogExpired =
                (input.nowMs - series.awaitingSinceMs) >= IN_FLIGHT_TIMEOUT_MS
            if (essentialDone || watchdogExpired) {
                val verdict = if (essentialDone) "effectuée" else "sans fin de traitement signalée (3 min)"
                when {
                    // Relecture terminée sans avoir été lancée (boîtier occupé) : le palier est
                    // réarmé, dans la limite de MAX_NOT_LAUNCHED essais.
                    essentialDone && !input.completedLaunched &&
                        !matches &&
                        series.notLaunched < MAX_NOT_LAUNCHED -> {
                        // Checked before `matches` so a relecture that never ran is retried
                        // instead of consumed. After MAX_NOT_LAUNCHED retries in the same series,
                        // the later branches treat the step as spent.
                        journal += "relecture différée du compte (${labelOf(series.awaitingStep)}) " +
                            "non lancée (boîtier occupé) : étape conservée, nouvel essai au prochain passage"
                        // Rewinding nextStep to the awaited step works because openedAtMs is
                        // unchanged: that palier's delay has already passed, so the retry fires at
                        // the next idle pass.
                        series = series.copy(
                            nextStep = series.awaitingStep,
                            awaitingSeq = 0L,
                            awaitingStep = -1,
                            awaitingSinceMs = 0L,
                            notLaunched = series.notLaunched + 1
                        )
                    }
                    matches -> {
                        journal += "relecture différée du compte (${labelOf(series.awaitingStep)}) $verdict" +
                            " : état conforme (${stateLabel}) ; série terminée"
                        series = null
                    }
                    // nextStep was advanced when the request was emitted, so this tests the palier
                    // after the one just closed.
                    series.nextStep < DELAYS_MS.size -> {
                        journal += "relecture différée du compte (${labelOf(series.awaitingStep)}) $verdict" +
                            " : état toujours différent ($stateLabel) ;" +
                            " relecture différée du compte programmée (${labelOf(series.nextStep)})"
                        // Clearing the awaiting fields makes the series idle again. currentHandled
                        // still stops section 3 from emitting on this same pass.
                        series = series.copy(awaitingSeq = 0L, awaitingStep = -1, awaitingSinceMs = 0L)
                    }
                    else -> {
                        journal += "relecture différée du compte (${labelOf(series.awaitingStep)}) $verdict" +
                            " : état toujours différent ($stateLabel) ; série terminée" +
                            " ($MAX_REFRESHES relectures), prochaine occasion : nouvelle consigne, Actualiser ou reprise de l'écran"
                        series = null
                    }
                }
                // Set in every branch, including the not-launched retry, so at most one relecture
                // closes or starts per pass.
                currentHandled = true
            }
        }

        // --- 2. Nouvelle série sur consigne dont la clé n'a pas encore été traitée. ---------------
        if (input.trigger && subId.isNotBlank()) {
            val key = seriesKey(input.token, input.servedTravelActive, input.nowMs)
            // A key equal to lastToken means this consigne was already handled, even if its series
            // has ended, so repeated triggers do not reopen it.
            if (key != lastToken) {
                if (matches) {
                    // État déjà conforme : clé consommée sans série.
                    series?.let {
                        journal += "relecture différée du compte (${labelOf(if (it.awaitingSeq != 0L) it.awaitingStep else it.nextStep)}) inutile : état conforme ($stateLabel)"
                    }
                    // Drops the running series even if a relecture is in flight; that relecture's
                    // completion then goes unobserved.
                    series = null
                } else {
                    val previous = series
                    // The new series restarts at step 0 with openedAtMs = now, so every palier
                    // counts from this consigne.
                    series = ConvergenceSeries(subId, key, input.nowMs)
                    journal += "relecture différée du compte programmée (${labelOf(0)}) : $stateLabel" +
                        (if (previous != null) " (série précédente abandonnée : nouvelle consigne)" else "")
                }
                // Updated in both branches, so a consigne that already conforms is consumed too.
                lastToken = key
            }
        }

        // --- 3. Palier dû : émettre une demande de relecture différée du compte (idle seulement). -----
        var request: ConvergenceRequest? = null
        val current = series
        // Only an idle series (awaitingSeq 0) may emit. A -1 reservation or a real seq blocks a
        // second request.
        if (current != null && current.awaitingSeq == 0L) {
            when {
                // Déjà conforme : pas de relecture inutile.
                matches -> {
                    journal += "relecture différée du compte (${labelOf(current.nextStep)}) inutile : état conforme ($stateLabel)"
                    series = null
                }
                // Relecture close à ce passage : le palier suivant attend le prochain passage.
                currentHandled -> {}
                // Delays count from the series opening, not from the previous relecture. Opened at
                // t = 0, steps are due at ≥120000, ≥300000 and ≥600000 ms. A step delayed by a
                // pending relecture fires at the first idle pass after its time, one request per
                // pass.
                current.nextStep < DELAYS_MS.size && (input.nowMs - current.openedAtMs) >= DELAYS_MS[current.nextStep] -> {
                    request = ConvergenceRequest(
                        current.nextStep,
                        "relecture différée du compte (${labelOf(current.nextStep)}) : $stateLabel"
                    )
                    // -1 marks a reservation until withRequestSeq sets the real seq. If it is
                    // never set, the watchdog closes it after IN_FLIGHT_TIMEOUT_MS.
                    series = current.copy(
                        awaitingStep = current.nextStep,
                        nextStep = current.nextStep + 1,
                        awaitingSeq = -1L, // réservation : le caller pose la seq réelle via withRequestSeq
                        awaitingSinceMs = input.nowMs
                    )
                }
                else -> {}
            }
        }
        return ConvergenceOutcome(ConvergenceState(series = series, lastToken = lastToken), journal, request)
    }

    /**
     * Associe la séquence de la demande émise au palier réservé (awaitingSeq = -1) et note
     * l'instant de l'émission.
     */
    internal fun withRequestSeq(state: ConvergenceState, seq: Long, nowMs: Long): ConvergenceState {
        val s = state.series ?: return state
        // Only a reservation is replaced, so a repeat call, or a call with no request emitted,
        // leaves the state unchanged.
        if (s.awaitingSeq != -1L) return state
        return state.copy(series = s.copy(awaitingSeq = seq, awaitingSinceMs = nowMs))
    }
}
