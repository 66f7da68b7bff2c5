package com.callalor.tv.erictvinstaller.iptv

/** Affiche le chargement, rafraîchit les abonnements puis affiche le résultat utilisateur. */
private suspend fun refreshSubscriptionsAndInform(
    onSetProfileSubscriptionLoading: (Boolean) -> Unit,
    onRefreshSubscriptions: suspend () -> String,
    onInfoDialog: (Pair<String, String>) -> Unit
) {
    onSetProfileSubscriptionLoading(true)
    // If this throws, the exception propagates with loading still true and no dialog shown.
    val message = onRefreshSubscriptions()
    onSetProfileSubscriptionLoading(false)
    onInfoDialog("Abonnements" to message)
}
