package com.callalor.tv.erictvinstaller.iptv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent

/**
 * Reconnaît les touches vocales de la télécommande (recherche, assistant, assistant vocal).
 */
internal val VoiceDictationMicKeyGuard = fun(event: KeyEvent): Boolean {
    // Only the key code is checked, so both the key-down and key-up events of one press return
    // true.
    val code = event.nativeKeyEvent.keyCode
    return code == NativeKeyEvent.KEYCODE_SEARCH ||
        code == NativeKeyEvent.KEYCODE_VOICE_ASSIST ||
        code == NativeKeyEvent.KEYCODE_ASSIST
}
