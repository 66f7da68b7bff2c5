/*
 * Reduces the startup chooser's dialog and TMDB UI state to one boolean. It does this by turning
 * each field into a named flag for startupOverlayOpenState and returning the overlayOpen value of
 * that result.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Nullable fields such as infoDialog or pinSetupMode count as open when non-null. The parental
 * activation hash and pin are passed as separate presence flags. Either subscription flag sets
 * subscriptionOpen, and appearanceOpen also takes the external overlay flag.
 */
internal fun startupChooserOverlayOpen(
    dialogUiState: StartupChooserDialogsUiState,
    tmdbUiState: StartupChooserTmdbUiState,
    externalOverlayOpen: Boolean
): Boolean = startupOverlayOpenState(
    infoDialogOpen = dialogUiState.infoDialog != null,
    tmdbQualityPickerOpen = tmdbUiState.qualityPicker != null,
    tmdbQualityGateOpen = tmdbUiState.qualityProfileGate != null,
    parentalActivationChoiceOpen = dialogUiState.showProfileParentalActivationChoice,
    hadParentalActivationSuggestedHash = dialogUiState.parentalActivationChoiceHash != null,
    hadParentalActivationPendingPin = dialogUiState.parentalActivationChoicePin != null,
    tmdbPlaylistPickerOpen = tmdbUiState.pendingTmdbOpen != null,
    tmdbGateOpen = tmdbUiState.tmdbGate != null,
    pinUnlockOpen = dialogUiState.pinUnlockRequest != null,
    pinSetupOpen = dialogUiState.pinSetupMode != null,
    deleteProfileConfirmOpen = dialogUiState.showDeleteProfileConfirm,
    credentialsOpen = dialogUiState.showCredentials,
    subscriptionOpen = dialogUiState.showSubscriptions || dialogUiState.showSubscriptionPages,
    profileSubscriptionOpen = dialogUiState.showProfileSubscriptionDialog,
    avatarPickerOpen = dialogUiState.showAvatarPicker,
    pinMenuOpen = dialogUiState.showPinMenu,
    profileActionsOpen = dialogUiState.showProfileActions,
    profileDataActionsOpen = dialogUiState.showProfileDataActions,
    appearanceOpen = externalOverlayOpen || dialogUiState.showStartPage || dialogUiState.showPosterBorderStyle ||
        dialogUiState.showConnectHelp || dialogUiState.toolScreenOpen
).overlayOpen
