/*
 * Waits for the window to regain focus, then starts a queued voice search unless a voice dialog is
 * already showing. pendingVoiceSearchAi both marks a request as queued and carries whether AI mode
 * should be forced. It is cleared on either path, so the same request is not started again.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

suspend fun awaitWindowFocusThenVoiceSearch(
    view: View,
    pendingVoiceSearchAi: MutableState<Boolean?>,
    showVoiceModeChoice: MutableState<Boolean>,
    showVoiceDictation: MutableState<Boolean>,
    aiModeActive: Boolean,
    onAiModeChange: (Boolean) -> Unit,
    keyboardOnlySearch: Boolean,
    columnScope: ColumnScope,
    context: Context,
    searchFieldFocus: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    recordAudioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // A null value means no request is queued, so the function returns at once.
    val aiForVoice = pendingVoiceSearchAi.value ?: return
    // Give the window up to 1.2 s to regain focus before starting voice search.
    var waitedMs = 0L
    // Polls every 60 ms; after 20 polls (1200 ms) it goes on even if the window still lacks focus.
    while (!view.hasWindowFocus() && waitedMs < 1200L) {
        delay(60L)
        waitedMs += 60L
    }
    // If the mode chooser or dictation UI is already open, the queued request is dropped rather
    // than started.
    if (!showVoiceModeChoice.value && !showVoiceDictation.value) {
        pendingVoiceSearchAi.value = null
        beginVoiceSearch(
            aiModeActive = aiModeActive,
            onAiModeChange = onAiModeChange,
            keyboardOnlySearch = keyboardOnlySearch,
            columnScope = columnScope,
            context = context,
            view = view,
            searchFieldFocus = searchFieldFocus,
            keyboardController = keyboardController,
            showVoiceDictation = showVoiceDictation,
            recordAudioPermissionLauncher = recordAudioPermissionLauncher,
            forceAiMode = aiForVoice
        )
    } else {
        pendingVoiceSearchAi.value = null
    }
}
