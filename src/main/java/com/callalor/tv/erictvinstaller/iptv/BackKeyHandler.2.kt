/*
 * Consumes Back and Escape key events when a back callback exists, calling it once on key-down and
 * also swallowing the matching key-up.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class BackKeyHandler(
    private val onBack: (() -> Unit)?
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        val isBack = it.key == Key.Back || it.key == Key.Escape
        return when {
            !isBack -> false
            // Without a callback it returns false, so the event stays unhandled and other handlers
            // can still process it.
            onBack == null -> false
            it.type == KeyEventType.KeyDown -> {
                onBack()
                true
            }
            else -> true
        }
    }
}
