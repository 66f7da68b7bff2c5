/*
 * Applies the chosen playlist as the active profile's subscription and reacts to the message it
 * returns. An exact success message closes the subscription dialogs, clears the selection and
 * shows a toast. Any other non-blank message opens an info dialog instead.
 * PostLoginPickGate.postLoginSessionPick is raised during the call for post-login picks, or when
 * the profile's subscription has no playlist, and is lowered in the finally block.
 */
package com.callalor.tv.erictvinstaller.iptv

/** Applique le choix utilisateur sur l’abonnement du profil actif (popup post-login ou modal). */
internal suspend fun syncProfileSubscription(
    activeProfile: UserProfile,
    pendingPostLoginSubscriptionPick: Boolean,
    onApplyProfileSubscriptionChange: suspend (String) -> String,
    target: XtreamPlaylist,
    onCloseProfileSubscriptionDialog: () -> Unit,
    onCloseSubscriptions: () -> Unit,
    onSetProfileSubscriptionSelectionId: (String?) -> Unit,
    onSetPendingPostLoginSubscriptionPick: (Boolean) -> Unit,
    onPostLoginPickDone: () -> Unit,
    onToast: (String) -> Unit,
    onEnter: () -> Unit,
    onInfoDialog: (Pair<String, String>) -> Unit,
    onSetProfileSubscriptionLoading: (Boolean) -> Unit,
    playlists: List<XtreamPlaylist>
) {
    val subscriptionId = activeProfile.subscriptionId?.takeIf { it.isNotBlank() }
    val missingMyTivixPlaylist = subscriptionId != null &&
        playlists.none { it.id == subscriptionId }
    // For example, with no pending pick but subscriptionId "a" and no playlist "a", the flag is
    // still raised.
    val suppressInfoDialog = pendingPostLoginSubscriptionPick || missingMyTivixPlaylist
    if (suppressInfoDialog) {
        PostLoginPickGate.postLoginSessionPick = true
    }
    try {
        val message = onApplyProfileSubscriptionChange(target.id)
        // Success is detected only by exact text, so any change to the callback's wording falls
        // through to the dialog branch.
        if (message == "Abonnement mis à jour avec succès." ||
            message == "Abonnement activé avec succès."
        ) {
            onCloseProfileSubscriptionDialog()
            onCloseSubscriptions()
            onSetProfileSubscriptionSelectionId(null)
            // These completion steps run only for a post-login pick, and onEnter runs last, after
            // the toast.
            if (pendingPostLoginSubscriptionPick) {
                onSetPendingPostLoginSubscriptionPick(false)
                onPostLoginPickDone()
            }
            onToast(
                if (message == "Abonnement activé avec succès.") {
                    "Abonnement activé."
                } else {
                    "Abonnement synchronisé."
                }
            )
            if (pendingPostLoginSubscriptionPick) {
                onEnter()
            }
        } else if (message.isNotBlank()) {
            onInfoDialog("Synchronisation" to message)
        }
    } finally {
        // Because this is a finally block, the flag and the loading state are reset even if the
        // apply call throws.
        if (suppressInfoDialog) {
            PostLoginPickGate.postLoginSessionPick = false
        }
        onSetProfileSubscriptionLoading(false)
    }
}
