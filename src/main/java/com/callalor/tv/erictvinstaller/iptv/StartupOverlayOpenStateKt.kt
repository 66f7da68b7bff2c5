package com.callalor.tv.erictvinstaller.iptv

/**
 * Regroupe les indicateurs d'ouverture du portail : profileOverlayOpen pour les dialogues liés au
 * profil (PIN, suppression, avatar, actions, données, abonnement du profil, choix parental),
 * overlayOpen dès qu'un dialogue, sélecteur ou écran externe est ouvert.
 */
internal fun startupOverlayOpenState(
    infoDialogOpen: Boolean,
    tmdbQualityPickerOpen: Boolean,
    tmdbQualityGateOpen: Boolean,
    parentalActivationChoiceOpen: Boolean,
    hadParentalActivationSuggestedHash: Boolean,
    hadParentalActivationPendingPin: Boolean,
    tmdbPlaylistPickerOpen: Boolean,
    tmdbGateOpen: Boolean,
    pinUnlockOpen: Boolean,
    pinSetupOpen: Boolean,
    deleteProfileConfirmOpen: Boolean,
    credentialsOpen: Boolean,
    subscriptionOpen: Boolean,
    profileSubscriptionOpen: Boolean,
    avatarPickerOpen: Boolean,
    pinMenuOpen: Boolean,
    profileActionsOpen: Boolean,
    profileDataActionsOpen: Boolean,
    appearanceOpen: Boolean
): StartupOverlayOpenState {
    val profileOverlayOpen = parentalActivationChoiceOpen || hadParentalActivationSuggestedHash ||
        hadParentalActivationPendingPin || pinUnlockOpen || pinSetupOpen || deleteProfileConfirmOpen ||
        profileSubscriptionOpen || avatarPickerOpen || pinMenuOpen || profileActionsOpen || profileDataActionsOpen
    val overlayOpen = profileOverlayOpen || infoDialogOpen || tmdbQualityPickerOpen || tmdbQualityGateOpen ||
        tmdbPlaylistPickerOpen || tmdbGateOpen || credentialsOpen || subscriptionOpen || appearanceOpen
    return StartupOverlayOpenState(profileOverlayOpen = profileOverlayOpen, overlayOpen = overlayOpen)
}
