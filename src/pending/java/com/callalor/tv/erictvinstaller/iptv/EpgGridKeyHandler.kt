/*
 * Handles remote key presses for the EPG screen in two modes chosen by showProgramDetails. With
 * details open, Up/Down and PageUp/PageDown scroll the detail view through moveEpgDetail, using
 * offsets of 130 and 420. With details closed, the same keys move the selection by 1 or 5 programs
 * through moveEpgSelection, which also gets the list state. Returning true marks the event as
 * consumed, and unmatched keys return false.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EpgGridKeyHandler(
    private val onDismiss: () -> Unit,
    private val visiblePrograms: List<EpgProgram>,
    private val scope: CoroutineScope,
    private val showProgramDetails: MutableState<Boolean>,
    private val detailScroll: ScrollState,
    private val selectedIndex: MutableState<Int>,
    private val listState: LazyListState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // Only KeyDown is acted on; KeyUp and other event types fall through unconsumed, so
            // each press runs once.
            event.type != KeyEventType.KeyDown -> false
            event.key == Key.Back -> {
                // Back closes the details first, and only a Back pressed with details closed calls
                // onDismiss.
                if (showProgramDetails.value) showProgramDetails.value = false else onDismiss()
                true
            }
            event.key == Key.DirectionUp -> {
                if (showProgramDetails.value) moveEpgDetail(scope, detailScroll, -130)
                else moveEpgSelection(visiblePrograms, scope, selectedIndex, listState, -1)
                true
            }
            event.key == Key.DirectionDown -> {
                if (showProgramDetails.value) moveEpgDetail(scope, detailScroll, 130)
                else moveEpgSelection(visiblePrograms, scope, selectedIndex, listState, 1)
                true
            }
            event.key == Key.PageUp -> {
                if (showProgramDetails.value) moveEpgDetail(scope, detailScroll, -420)
                else moveEpgSelection(visiblePrograms, scope, selectedIndex, listState, -5)
                true
            }
            event.key == Key.PageDown -> {
                if (showProgramDetails.value) moveEpgDetail(scope, detailScroll, 420)
                else moveEpgSelection(visiblePrograms, scope, selectedIndex, listState, 5)
                true
            }
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                // Confirm keys open details only when there are programs, and they reset the
                // detail scroll to the top. The key is consumed either way.
                if (visiblePrograms.isNotEmpty()) {
                    showProgramDetails.value = true
                    scope.launch { detailScroll.scrollTo(0) }
                }
                true
            }
            else -> false
        }
    }
}
