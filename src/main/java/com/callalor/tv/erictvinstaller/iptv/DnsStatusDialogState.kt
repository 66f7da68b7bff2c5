package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * État global du texte affiché par la boîte de statut DNS (null = boîte fermée).
 */
object DnsStatusDialogState {
    /**
     * Compose state, so composables reading text recompose when it changes.
     */
    private val textState: MutableState<String?> = mutableStateOf<String?>(null)

    var text: String?
        get() = textState.value
        set(value) {
            textState.value = value
        }
}
