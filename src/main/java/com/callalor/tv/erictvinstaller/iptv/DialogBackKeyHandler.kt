/*
 * Turns a dialog's dismiss-on-back setting and dismiss callback into a key-event predicate: a Back
 * key-down calls onDismiss and reports the event consumed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DialogBackKeyHandler(
    private val dismissOnBackPress: Boolean,
    private val onDismiss: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // When disabled, every key, Back included, passes through unconsumed.
        if (!dismissOnBackPress) return false
        return if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
            onDismiss()
            true
        } else {
            false
        }
    }
}
