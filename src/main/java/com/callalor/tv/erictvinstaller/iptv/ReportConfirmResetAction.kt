package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Remet `reportConfirmNew` à faux 8 secondes après son activation.
 */
internal suspend fun reportConfirmResetAction(reportConfirmNew: MutableState<Boolean>) {
    // A false flag is left alone. If cancelled during the 8 s, the flag stays true.
    if (reportConfirmNew.value) {
        delay(8_000L)
        reportConfirmNew.value = false
    }
}
