package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Garde-fou (pur, testable) : au déclenchement de la lecture du COMPTE (popup Abonnements et
 * compagnons : ligne Mode voyage, fenêtre Gestion des abonnements), ne relance PAS la lecture du
 * compte si la dernière relecture réussie date de moins de [MIN_INTERVAL_MS], ou si le boîtier est
 * occupé. Si l'horloge a reculé depuis la dernière relecture, la relecture est autorisée.
 */
object SubscriptionsPopupRefreshPolicy {

    /** Fenêtre anti-relecture : en deçà, on omet une nouvelle lecture du compte. */
    const val MIN_INTERVAL_MS: Long = 60_000L

    // Déclencheurs nommés, réutilisés partout pour des libellés cohérents dans le journal et l'UI.
    const val TRIGGER_SUBSCRIPTIONS_POPUP: String = "ouverture du popup Abonnements"
    const val TRIGGER_TRAVEL_ROW: String = "ouverture de la ligne Mode voyage"
    const val TRIGGER_MANAGE_WINDOW: String = "ouverture de la fenêtre Gestion des abonnements"

    /**
     * @param nowMs instant courant.
     * @param lastRefreshAtMs 0L si aucune relecture réussie n'a eu lieu depuis le démarrage.
     * @param busy true si le boîtier est occupé.
     * @param trigger libellé du déclencheur, ajouté à la phrase du journal (ex.
     *   [TRIGGER_TRAVEL_ROW]) pour tracer quel point d'entrée a déclenché ou sauté la relecture.
     */
    fun shouldRefresh(
        nowMs: Long,
        lastRefreshAtMs: Long,
        busy: Boolean,
        trigger: String = TRIGGER_SUBSCRIPTIONS_POPUP,
    ): SubscriptionsPopupRefreshDecision {
        // Préfixe commun : « relecture du compte à l'<déclencheur> : lancée/sautée ». Une seule
        // phrase, déclinée selon la décision.
        val prefix = "relecture du compte à l'$trigger"
        // Busy is checked first, so a busy box is skipped even before any reread has happened.
        if (busy) {
            return SubscriptionsPopupRefreshDecision(
                SubscriptionsPopupRefreshOutcome.SKIP_BUSY,
                reason = trigger,
                journalLine = "$prefix : non lancée (boîtier occupé)",
            )
        }
        val elapsedSinceLast = nowMs - lastRefreshAtMs
        // A zero lastRefreshAtMs or a negative gap (clock went back) counts as unmeasurable and
        // never blocks the reread.
        val elapsedMeasurable = lastRefreshAtMs > 0L && elapsedSinceLast >= 0L
        // Example: last reread at 100_000 and now 159_999 gives 59_999 ms, which is skipped; at
        // 160_000 it is launched.
        if (elapsedMeasurable && elapsedSinceLast < MIN_INTERVAL_MS) {
            // Integer division truncates, so 59_999 ms is logged as 59 s.
            val agoSeconds = elapsedSinceLast / 1000L
            return SubscriptionsPopupRefreshDecision(
                SubscriptionsPopupRefreshOutcome.SKIP_RECENT,
                reason = trigger,
                journalLine = "$prefix : sautée (< 60 s, dernière relecture réussie il y a $agoSeconds s)",
            )
        }
        val detail = when {
            // Testing <= 0 here also covers a negative lastRefreshAtMs, which the guard above
            // treats as unmeasurable.
            lastRefreshAtMs <= 0L -> "première relecture depuis le démarrage"
            elapsedSinceLast < 0L -> "horloge du boîtier reculée"
            else -> "dernière relecture réussie il y a ${elapsedSinceLast / 1000L} s"
        }
        return SubscriptionsPopupRefreshDecision(
            SubscriptionsPopupRefreshOutcome.LAUNCH,
            reason = trigger,
            journalLine = "$prefix : lancée ($detail)",
        )
    }
}
