package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Ferme le panneau d'accès rapide aux épisodes sur une touche Retour ou Échap.
 *
 * Utilisable comme fonction `(KeyEvent) -> Boolean`, par exemple avec
 * [androidx.compose.ui.input.key.onPreviewKeyEvent] ou [androidx.compose.ui.input.key.onKeyEvent].
 *
 * Ne consomme l'événement que si la touche est Retour ou Échap.
 */
internal class EpisodeJumpPadDismissHandler(private val onDismiss: () -> Unit) : (KeyEvent) -> Boolean {

    override operator fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown can dismiss, so a press calls onDismiss once and its KeyUp is passed on
        // unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        // Every other key returns false, whatever its event type.
        return if (event.key == Key.Back || event.key == Key.Escape) {
            onDismiss()
            true
        } else {
            false
        }
    }
}
