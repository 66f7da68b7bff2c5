/*
 * Applies a subscription to a profile being created and reports the outcome through callbacks. It
 * matches the same three success messages exactly. On success, it clears the pending draft and the
 * selection, closes both dialogs and shows a toast. Otherwise, it shows any non-blank result in a
 * dialog. Loading is switched off in finally, even when the apply call throws.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun applySubscriptionChange(
    onApplyProfileSubscriptionChange: suspend (String) -> String,
    selectedId: String,
    onSetPendingNewProfileDraft: (UserProfile?) -> Unit,
    onSetProfileSubscriptionSelectionId: (String?) -> Unit,
    onCloseProfileSubscriptionDialog: () -> Unit,
    onCloseSubscriptions: () -> Unit,
    onToast: (String) -> Unit,
    onInfoDialog: (Pair<String, String>) -> Unit,
    onSetProfileSubscriptionLoading: (Boolean) -> Unit,
) {
    try {
        val result = onApplyProfileSubscriptionChange(selectedId)
        when (result) {
            "Abonnement mis à jour avec succès.",
            "Abonnement activé avec succès.",
            "Abonnement déjà chargé.",
            -> {
                onSetPendingNewProfileDraft(null)
                onSetProfileSubscriptionSelectionId(null)
                onCloseProfileSubscriptionDialog()
                onCloseSubscriptions()
                onToast("Profil créé avec l'abonnement choisi.")
            }

            else -> {
                if (result.isNotBlank()) {
                    onInfoDialog("Abonnement" to result)
                }
            }
        }
    } finally {
        onSetProfileSubscriptionLoading(false)
    }
}
