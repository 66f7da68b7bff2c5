package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Navigation clavier horizontale dans la barre top-right du StartupChooserScreen :
 *
 * • DpadRight : va sur le premier rond disponible
 *   (Internet si dispo, sinon DNS, sinon le bouton des abonnements).
 * • DpadLeft : retour sur le bouton des comptes.
 */
internal class StartupChooserTopBarKeyHandler(
    val rowScope: RowScope,
    private val accountButtonFocus: FocusRequester,
    private val internetRoundFocus: FocusRequester?,
    private val dnsRoundFocus: FocusRequester?,
    private val subscriptionsButtonFocus: FocusRequester?
) : Function1<KeyEvent, Boolean> {
    override fun invoke(it: KeyEvent): Boolean {
        // Only KeyDown is handled; KeyUp and other event types return false and go on to other
        // handlers.
        if (it.type != KeyEventType.KeyDown) return false
        
        var handled = false
        if (it.key == Key.DirectionLeft) {
            // Retour sur le bouton des comptes.
            try {
                accountButtonFocus.requestFocus()
            } catch (e: Throwable) {
            }
            // Consumed even when requestFocus() throws, so the default D-pad move never runs.
            handled = true
        } else if (it.key == Key.DirectionRight) {
            // Premier rond disponible (Internet > DNS > abonnements).
            try {
                (internetRoundFocus ?: dnsRoundFocus ?: subscriptionsButtonFocus)?.requestFocus()
            } catch (e: Throwable) {
            }
            // Consumed even if all three targets are null or requestFocus() throws.
            handled = true
        }
        // Up, Down and any other key return false.
        return handled
    }
}
