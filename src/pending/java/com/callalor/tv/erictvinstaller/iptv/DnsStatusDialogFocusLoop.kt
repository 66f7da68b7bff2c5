package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

// Focuses the close button (again after a short delay), then refreshes the dialog text while it is open.
private suspend fun dnsStatusDialogFocusLoop(closeFocus: FocusRequester) {
    // A failed focus request is ignored rather than thrown.
    runCatching { closeFocus.requestFocus() }
    kotlinx.coroutines.delay(150)
    runCatching { closeFocus.requestFocus() }
    while (DnsStatusDialogState.text != null) {
        kotlinx.coroutines.delay(2000)
        // Checked again after the delay so that a dialog closed in the meantime does not get its
        // text set again.
        if (DnsStatusDialogState.text != null) {
            DnsStatusDialogState.text = currentDnsStatusBoxText()
        }
    }
}
