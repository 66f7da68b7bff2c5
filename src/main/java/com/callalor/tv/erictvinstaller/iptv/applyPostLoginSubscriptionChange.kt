/*
 * Applies the chosen subscription during the post-login pick and routes the outcome to UI
 * callbacks. Success is recognised only by an exact match against three result messages, and any
 * other text counts as failure. The gate flag is raised for the duration of the call, and loading
 * is switched off in finally.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun applyPostLoginSubscriptionChange(
    onApplyProfileSubscriptionChange: suspend (String) -> String,
    selectedId: String,
    onSetProfileSubscriptionSelectionId: (String?) -> Unit,
    onSetPendingPostLoginSubscriptionPick: (Boolean) -> Unit,
    onPostLoginPickDone: () -> Unit,
    onCloseProfileSubscriptionDialog: () -> Unit,
    onCloseSubscriptions: () -> Unit,
    onToast: (String) -> Unit,
    onPostLoginPickFailure: () -> Unit,
    onInfoDialog: (Pair<String, String>) -> Unit,
    onSetProfileSubscriptionLoading: (Boolean) -> Unit,
) {
    // The flag is set before the apply call runs, and finally clears it even if the call throws.
    PostLoginPickGate.postLoginSessionPick = true
    try {
        val result = onApplyProfileSubscriptionChange(selectedId)
        when (result) {
            "Abonnement mis à jour avec succès.",
            "Abonnement activé avec succès.",
            "Abonnement déjà chargé.",
            -> {
                // The picked id is recorded on the gate before any UI callback runs.
                PostLoginPickGate.sessionPickedPlaylistId = selectedId
                onSetProfileSubscriptionSelectionId(null)
                onSetPendingPostLoginSubscriptionPick(false)
                onPostLoginPickDone()
                onCloseProfileSubscriptionDialog()
                onCloseSubscriptions()
                onToast("Liste de lecture chargée. Choisissez maintenant votre profil.")
            }

            else -> {
                onPostLoginPickFailure()
                // A blank result still triggers the failure callback but shows no dialog.
                if (result.isNotBlank()) {
                    onInfoDialog("Abonnement" to result)
                }
            }
        }
    } finally {
        PostLoginPickGate.postLoginSessionPick = false
        onSetProfileSubscriptionLoading(false)
    }
}
