/*
 * Wraps a suspend subscription refresh between loading on and loading off, then shows the returned
 * message in an info dialog titled "Abonnement".
 */
package com.callalor.tv.erictvinstaller.iptv

/** Rafraîchit les abonnements et affiche le message obtenu. */
internal suspend fun refreshProfileSubscription(
    onSetProfileSubscriptionLoading: (Boolean) -> Unit,
    onRefreshSubscriptions: suspend () -> String,
    onInfoDialog: (Pair<String, String>) -> Unit
) {
    onSetProfileSubscriptionLoading(true)
    val message = onRefreshSubscriptions()
    onSetProfileSubscriptionLoading(false)
    onInfoDialog("Abonnement" to message)
}
