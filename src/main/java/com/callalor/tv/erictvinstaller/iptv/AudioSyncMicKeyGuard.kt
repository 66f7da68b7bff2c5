package com.callalor.tv.erictvinstaller.iptv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent

/** Consomme toutes les touches micro sur le panneau Réglages audio et sync. Sans lambda capturante. */
internal object AudioSyncMicKeyGuard : (KeyEvent) -> Boolean {
    /**
     * Matches the key code whatever the event type, so both down and up of search and assistant
     * keys are consumed. Every other key passes through.
     */
    override fun invoke(event: KeyEvent): Boolean =
        when (event.nativeKeyEvent.keyCode) {
            NativeKeyEvent.KEYCODE_SEARCH,
            NativeKeyEvent.KEYCODE_ASSIST,
            NativeKeyEvent.KEYCODE_VOICE_ASSIST,
            -> true
            else -> false
        }
}
