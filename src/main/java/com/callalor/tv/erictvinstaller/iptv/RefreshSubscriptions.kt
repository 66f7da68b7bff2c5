/*
 * Sets the subscription loading flag while the suspend callback runs, then opens an info dialog
 * titled "Abonnements" showing the returned message.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun refreshSubscriptions(
    dialogUiState: StartupChooserDialogsUiState,
    onRefreshSubscriptions: suspend () -> String
) {
    dialogUiState.profileSubscriptionLoading = true
    val msg = onRefreshSubscriptions()
    dialogUiState.profileSubscriptionLoading = false
    dialogUiState.infoDialog = "Abonnements" to msg
}
