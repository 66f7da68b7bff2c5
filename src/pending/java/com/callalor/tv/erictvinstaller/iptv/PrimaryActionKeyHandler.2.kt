package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Gère les entrées clavier et télécommande de l'écran de détails.
 *
 * Deux démarches :
 * 1. [CinematicPrimaryActionFocus.onUserNavigation] est appelé à chaque appui de touche (KeyDown).
 * 2. L'appui Retour / Échap déclenche [onClose].
 *
 * @param primaryFocusAnchor Suivi du focus de l'action principale de l'écran de détails.
 * @param onClose            Ferme l'écran de détails.
 */
internal class PrimaryActionKeyHandler(
    private val primaryFocusAnchor: CinematicPrimaryActionFocus,
    private val onClose: () -> Unit,
) {

    /**
     * @param event Événement clé émis par Compose.
     *
     * @return `true` si l'événement a été consommé (Retour/Échap), `false` si l'événement doit continuer son chemin.
     */
    fun handle(event: KeyEvent): Boolean {
        // Every KeyDown, including Back, Escape and non-navigation keys, notifies the anchor
        // before the close check.
        if (event.type == KeyEventType.KeyDown) {
            primaryFocusAnchor.onUserNavigation()
        }
        // The KeyUp of Back or Escape is not consumed, so onClose runs once per press.
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)) {
            onClose()
            return true
        }
        return false
    }
}
