package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Déclenche une action sur la touche OK (centre), Entrée ou Entrée du pavé numérique.
 *
 * Utilisable comme fonction `(KeyEvent) -> Boolean`, par exemple avec
 * [androidx.compose.ui.input.key.onPreviewKeyEvent] ou [androidx.compose.ui.input.key.onKeyEvent].
 *
 * L'action est déclenchée sur [KeyEventType.KeyUp] ; seul ce relâchement consomme l'événement.
 */
internal class EpisodeJumpPadKeyClickHandler(private val onClick: () -> Unit) : (KeyEvent) -> Boolean {

    override operator fun invoke(event: KeyEvent): Boolean {
        val isOk = event.key == Key.DirectionCenter
                || event.key == Key.Enter
                || event.key == Key.NumPadEnter
        // Keys other than OK, Enter and NumPadEnter are never consumed, on press or release.
        if (!isOk) return false
        // The KeyDown of an OK key returns false and goes on to other handlers, so onClick fires
        // once per press, on release.
        return if (event.type == KeyEventType.KeyUp) {
            onClick()
            true
        } else {
            false
        }
    }
}
