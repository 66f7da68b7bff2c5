package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Touches DPAD sur la colonne catégories.
 * LEFT/Back (liste des streams visible) → sortie de la liste ou focus retour catégories.
 */
internal class StreamListCategoryKeyHandler(
    private val showCategories: Boolean,
    private val onStreamListExitLeft: (() -> Unit)?,
    private val categoryFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    /**
     * Returning true consumes the event so it goes no further.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // In category mode every key is swallowed, so nothing reaches the stream list.
        if (showCategories) {
            // En mode catégories : consommer toutes les touches et garder le focus sur les catégories
            if (event.type == KeyEventType.KeyUp || event.type == KeyEventType.KeyDown) {
                // requestFocus throws when the requester is not attached; runCatching drops that
                // failure.
                runCatching { categoryFocusRequester.requestFocus() }
            }
            return true
        }
        val isLeftOrBack = event.key == Key.DirectionLeft || event.key == Key.Back
        return when {
            // Acts only on release, so one press gives one exit. The matching KeyDown is also
            // consumed so no other handler moves focus first.
            isLeftOrBack && event.type == KeyEventType.KeyUp -> {
                if (onStreamListExitLeft != null) onStreamListExitLeft.invoke()
                else runCatching { categoryFocusRequester.requestFocus() }
                true
            }
            isLeftOrBack && event.type == KeyEventType.KeyDown -> true
            else -> false
        }
    }
}
