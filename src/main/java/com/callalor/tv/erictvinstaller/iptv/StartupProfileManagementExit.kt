/*
 * Leaves profile manage mode by clearing its anchor and hiding the profile actions, then flags
 * focus to return to the profile once the overlay closes.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun exitStartupProfileManagement(
    profileUiState: StartupChooserProfileUiState,
    dialogUiState: StartupChooserDialogsUiState
) {
    profileUiState.manageMode = false
    profileUiState.manageAnchorProfileId = null
    dialogUiState.showProfileActions = false
    profileUiState.returnFocusTarget = StartupReturnFocusTarget.PROFILE
    profileUiState.restoreFocusAfterOverlay = true
}
