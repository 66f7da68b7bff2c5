package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/**
 * Attend que la fenêtre ait le focus (au plus 1200 ms, par pas de 60 ms), puis ouvre le clavier
 * de recherche si ni le choix du mode vocal ni la dictée ne sont affichés.
 */
internal suspend fun openSearchKeyboardWhenReady(
    view: View,
    pendingKeyboardOpen: MutableState<Boolean>,
    showVoiceModeChoice: MutableState<Boolean>,
    showVoiceDictation: MutableState<Boolean>,
    column: ColumnScope,
    searchFieldFocus: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    context: Context
) {
    if (!pendingKeyboardOpen.value) return
    var waited = 0L
    while (!view.hasWindowFocus() && waited < 1200L) {
        delay(60L)
        waited += 60L
    }
    // Cleared even when the wait times out, so each request tries to open the keyboard once. After
    // 1200 ms (20 steps of 60 ms), it opens without window focus.
    pendingKeyboardOpen.value = false
    if (!showVoiceModeChoice.value && !showVoiceDictation.value) {
        showSearchKeyboard(column, view, searchFieldFocus, keyboardController, context)
    }
}
