package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Verdict de la garde "lecture fraîche du compte au popup Abonnements".
 *
 * [launch] dit si la relecture du compte doit partir ; [reason] reprend le déclencheur ;
 * [journalLine] est la phrase complète, déclinée selon la décision + le déclencheur, prête
 * à être inscrite dans le journal des événements.
 */
data class SubscriptionsPopupRefreshDecision(
    val outcome: SubscriptionsPopupRefreshOutcome,
    val reason: String,
    val journalLine: String,
) {
    /**
     * Both SKIP outcomes give false, so callers can test launch alone.
     */
    val launch: Boolean get() = outcome == SubscriptionsPopupRefreshOutcome.LAUNCH
}
