/*
 * Returns true only when the underlying Android key code is search, assist or voice assist. Every
 * other key gives false.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.KeyEvent
import android.view.KeyEvent as NativeKeyEvent

internal object TonightProgramDetailMicKeyFilter : Function1<KeyEvent, Boolean> {
    override fun invoke(keyEvent: KeyEvent): Boolean =
        when (keyEvent.nativeKeyEvent.keyCode) {
            NativeKeyEvent.KEYCODE_SEARCH,
            NativeKeyEvent.KEYCODE_ASSIST,
            NativeKeyEvent.KEYCODE_VOICE_ASSIST -> true
            else -> false
        }
}
