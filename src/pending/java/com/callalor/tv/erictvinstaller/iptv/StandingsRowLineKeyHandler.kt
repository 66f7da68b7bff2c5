/*
 * Handles a key event by passing its native Android key event to sportsResultsKeyBridge with
 * keyDownPressed and boundaryPressed both set to true, and returns the bridge's result.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.KeyEvent

internal object StandingsRowLineKeyHandler : Function1<KeyEvent, Boolean> {
    override operator fun invoke(event: KeyEvent): Boolean =
        com.callalor.tv.erictvinstaller.iptv.sportsResultsKeyBridge(
            keyEvent = event.nativeKeyEvent,
            keyDownPressed = true,
            boundaryPressed = true,
        )
}
