/*
 * Applies a subscription change through the caller's callback and turns the returned message into
 * UI feedback. Either of the two known success messages closes both dialogs and shows a short
 * toast. Any other non-blank message opens an info dialog titled "Abonnement".
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun applySubscriptionSwitch(
    onApplyProfileSubscriptionChange: suspend (String?) -> String,
    selectedId: String?,
    onSetProfileSubscriptionSelectionId: (String?) -> Unit,
    onCloseProfileSubscriptionDialog: () -> Unit,
    onCloseSubscriptions: () -> Unit,
    onToast: (String) -> Unit,
    onInfoDialog: (Pair<String, String>) -> Unit,
    onSetProfileSubscriptionLoading: (Boolean) -> Unit,
) {
    try {
        val msg = onApplyProfileSubscriptionChange(selectedId)
        onSetProfileSubscriptionSelectionId(null)
        when (msg) {
            "Abonnement mis à jour avec succès.",
            "Abonnement activé avec succès.",
            -> {
                onCloseProfileSubscriptionDialog()
                onCloseSubscriptions()
                onToast(
                    if (msg == "Abonnement activé avec succès.") {
                        "Abonnement activé."
                    } else {
                        "Abonnement synchronisé."
                    },
                )
            }
            else -> {
                if (msg.isNotBlank()) {
                    onInfoDialog("Abonnement" to msg)
                }
            }
        }
    } finally {
        // Runs even when the change callback throws, so the loading flag is always cleared; the
        // exception still propagates to the caller.
        onSetProfileSubscriptionLoading(false)
    }
}
