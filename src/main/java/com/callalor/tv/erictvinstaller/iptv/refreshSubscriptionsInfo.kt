/*
 * Shows loading while the suspending refresh runs, then clears it and displays the returned text
 * in an info dialog.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun refreshSubscriptionsInfo(
    onSetProfileSubscriptionLoading: (Boolean) -> Unit,
    onRefreshSubscriptions: suspend () -> String,
    onInfoDialog: (Pair<String, String>) -> Unit,
) {
    onSetProfileSubscriptionLoading(true)
    val result = onRefreshSubscriptions()
    onSetProfileSubscriptionLoading(false)
    onInfoDialog("Abonnement" to result)
}
