/*
 * Callable that opens the home layout dialog by setting its shared flag to true.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class OpenHomeLayoutDialog(
    private val showHomeLayoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHomeLayoutDialog.value = true
    }
}
