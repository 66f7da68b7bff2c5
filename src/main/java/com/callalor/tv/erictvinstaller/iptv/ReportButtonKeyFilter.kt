/*
 * Decides whether a Compose key event should press the report button: only a key-down of the D-pad
 * centre, Enter or numeric-pad Enter key matches.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * As a function object, it can be passed wherever a (KeyEvent) -> Boolean predicate is expected.
 */
internal object ReportButtonKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return isReportButtonKey(event)
    }

    private fun isReportButtonKey(event: KeyEvent): Boolean {
        // Because only KeyDown is accepted, the KeyUp from the same press returns false.
        return event.type == KeyEventType.KeyDown &&
            (
                event.key == Key.DirectionCenter ||
                    event.key == Key.Enter ||
                    event.key == Key.NumPadEnter
                )
    }
}
