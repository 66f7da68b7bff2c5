/*
 * Passes key events to infoKeyScroll, except D-pad down while reportQuestion is set, which returns
 * false without scrolling.
 */
package com.callalor.tv.erictvinstaller.iptv

private class PlayerInfoReportKeyHandler(
    private val reportQuestion: (@androidx.compose.runtime.Composable () -> Unit)?,
    private val infoKeyScroll: (androidx.compose.ui.input.key.KeyEvent) -> Boolean
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent) =
        with(this.reportQuestion != null && event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) { !this }
            .takeIf { it }
            ?.let { this.infoKeyScroll(event) }
            ?: false
}
