/*
 * Holds Compose-observable state for the login, account management, disconnect and PIN reset
 * dialogs; every field is backed by mutableStateOf, so each write recomposes the readers of that
 * field.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État des dialogues / PIN compte.
 */
class AppRootAccountState(
    initialEmail: String,
    initialRememberedEmails: List<String>,
    initialToken: String
) {
    var showLoginDialog by mutableStateOf(false)
    var showManagementDialog by mutableStateOf(false)
    var showDisconnectConfirm by mutableStateOf(false)
    var suppressAutoLoginPrompt by mutableStateOf(false)

    var email by mutableStateOf(initialEmail)
    var rememberedEmails by mutableStateOf(initialRememberedEmails)
    /**
     * The password starts empty rather than being seeded from a constructor argument.
     */
    var password by mutableStateOf("")
    var token by mutableStateOf(initialToken)

    var loginLoading by mutableStateOf(false)
    /**
     * A null error means none is shown; the same holds for pinResetError.
     */
    var loginError by mutableStateOf<String?>(null)

    var showPinResetAuthDialog by mutableStateOf(false)
    var pinResetPassword by mutableStateOf("")
    var pinResetLoading by mutableStateOf(false)
    var pinResetError by mutableStateOf<String?>(null)
    var pinResetStage by mutableStateOf(0)
    var pinResetCandidate by mutableStateOf<String?>(null)
}
