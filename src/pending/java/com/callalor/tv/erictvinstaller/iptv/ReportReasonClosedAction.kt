package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * Ferme le choix de motif de `reportReasonState`.
 */
internal fun reportReasonClosedAction(
    reportReasonState: MutableState<DiagnosticReasonChoice>,
) {
    // closed() yields the new choice. Writing it back into the state is what lets readers see it.
    reportReasonState.value = reportReasonState.value.closed()
}
