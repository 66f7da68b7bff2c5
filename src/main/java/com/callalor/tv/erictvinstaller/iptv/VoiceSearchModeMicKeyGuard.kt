package com.callalor.tv.erictvinstaller.iptv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent

/** Reconnaît les touches vocales de la télécommande (recherche, assistant, assistant vocal). */
private val VoiceSearchModeMicKeyGuard = fun(event: KeyEvent): Boolean {
    // The event action is ignored, so a single press matches twice: once on down and once on up.
    val code = event.nativeKeyEvent.keyCode
    return code == NativeKeyEvent.KEYCODE_SEARCH ||
        code == NativeKeyEvent.KEYCODE_VOICE_ASSIST ||
        code == NativeKeyEvent.KEYCODE_ASSIST
}
