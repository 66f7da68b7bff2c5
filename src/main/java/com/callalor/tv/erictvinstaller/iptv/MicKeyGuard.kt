/*
 * Returns true only when the event's native key code is search, assist or voice assist, so callers
 * can tell these microphone-style keys apart from all others.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.KeyEvent

internal object MicKeyGuard : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val code = event.nativeKeyEvent.keyCode
        val isMicKey =
            code == android.view.KeyEvent.KEYCODE_SEARCH ||
                code == android.view.KeyEvent.KEYCODE_ASSIST ||
                code == android.view.KeyEvent.KEYCODE_VOICE_ASSIST

        return isMicKey
    }
}
