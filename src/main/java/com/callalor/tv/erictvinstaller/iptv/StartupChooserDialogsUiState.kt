/*
 * Holds the Compose snapshot state for the startup chooser's dialogs and multi-step flows, so any
 * composable that reads a field recomposes when that field is reassigned.
 * rememberStartupChooserDialogsUiState keeps one instance across recompositions of its caller.
 * Plain remember is not saved across activity recreation, so every field returns to its default
 * after that.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class StartupChooserDialogsUiState {
    /**
     * Null means no info dialog is shown; a non-null value carries the pair of strings it
     * displays.
     */
    var infoDialog by mutableStateOf<Pair<String, String>?>(null)
    var showProfileActions by mutableStateOf(false)
    var showProfileDataActions by mutableStateOf(false)
    var showAvatarPicker by mutableStateOf(false)
    var showPosterBorderStyle by mutableStateOf(false)
    var showStartPage by mutableStateOf(false)
    var showSubscriptions by mutableStateOf(false)
    var showSubscriptionPages by mutableStateOf(false)
    var subscriptionsMode by mutableStateOf(SubscriptionsDialogMode.MANAGE)
    var showCredentials by mutableStateOf(false)
    var showConnectHelp by mutableStateOf(false)
    var toolScreenOpen by mutableStateOf(false)
    var returnToSubscriptionsAfterCredentials by mutableStateOf(false)
    var showDeleteProfileConfirm by mutableStateOf(false)
    var showPinMenu by mutableStateOf(false)
    var showProfileSubscriptionDialog by mutableStateOf(false)
    var profileSubscriptionSelectionId by mutableStateOf<String?>(null)
    var profileSubscriptionLoading by mutableStateOf(false)
    var pinSetupMode by mutableStateOf<PinSetupMode?>(null)
    var pinSetupCandidate by mutableStateOf<String?>(null)
    /**
     * Starts at 0 and is read together with pinSetupMode and pinSetupCandidate to track progress
     * through PIN setup.
     */
    var pinSetupStep by mutableStateOf(0)
    var showProfileParentalActivationChoice by mutableStateOf(false)
    var parentalActivationChoiceHash by mutableStateOf<String?>(null)
    var parentalActivationChoicePin by mutableStateOf<String?>(null)
    /**
     * Both parental choice flags start as true, so both options begin selected when the activation
     * choice opens.
     */
    var parentalChoiceProfileCode by mutableStateOf(true)
    var parentalChoiceEricMax by mutableStateOf(true)
    var profileEnterLoadingId by mutableStateOf<String?>(null)
    var pinUnlockRequest by mutableStateOf<PinUnlockRequest?>(null)
    var pendingPostLoginSubscriptionPick by mutableStateOf(false)
    var pendingNewProfileDraft by mutableStateOf<UserProfile?>(null)
    var postLoginPickHadFailure by mutableStateOf(false)
    var pendingBoxSubscriptionPick by mutableStateOf(false)
}

@Composable
internal fun rememberStartupChooserDialogsUiState(): StartupChooserDialogsUiState = remember {
    StartupChooserDialogsUiState()
}
