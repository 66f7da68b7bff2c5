/*
 * Key handler for a choice dialog. It swallows search and assistant keys and acts only on
 * key-down. Back dismisses the dialog. The arrow keys move the active option by one and the page
 * keys by five, through playerChoiceDialogMoveChoice. Center or Enter chooses the active index.
 * All moves share activeIndexState and listState, and the scope is handed to that helper.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

private class PlayerChoiceDialogKeyHandler(
    private val onDismiss: () -> Unit,
    private val options: List<Pair<String, Boolean>>,
    private val onChoose: (Int) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val activeIndexState: androidx.compose.runtime.MutableState<Int>,
    private val listState: androidx.compose.foundation.lazy.LazyListState
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
            val code = event.nativeKeyEvent.keyCode
            // Search and assistant keys are swallowed while the dialog is open
            if (code == android.view.KeyEvent.KEYCODE_SEARCH || code == android.view.KeyEvent.KEYCODE_ASSIST ||
                code == android.view.KeyEvent.KEYCODE_VOICE_ASSIST
            ) return true
            // This check comes after the swallow above, so search keys are consumed on both down
            // and up, while every other key-up returns false.
            if (event.type != androidx.compose.ui.input.key.KeyEventType.KeyDown) return false
            when (event.key) {
                androidx.compose.ui.input.key.Key.Back -> { onDismiss(); return true }
                androidx.compose.ui.input.key.Key.DirectionUp -> { playerChoiceDialogMoveChoice(options, scope, activeIndexState, listState, -1); return true }
                androidx.compose.ui.input.key.Key.DirectionDown -> { playerChoiceDialogMoveChoice(options, scope, activeIndexState, listState, +1); return true }
                // Page keys step five options at once, and the helper receives the signed step.
                androidx.compose.ui.input.key.Key.PageUp -> { playerChoiceDialogMoveChoice(options, scope, activeIndexState, listState, -5); return true }
                androidx.compose.ui.input.key.Key.PageDown -> { playerChoiceDialogMoveChoice(options, scope, activeIndexState, listState, +5); return true }
                // Left and right are consumed with no action, which keeps them from other
                // handlers.
                androidx.compose.ui.input.key.Key.DirectionLeft, androidx.compose.ui.input.key.Key.DirectionRight -> return true
                androidx.compose.ui.input.key.Key.DirectionCenter, androidx.compose.ui.input.key.Key.Enter,
                androidx.compose.ui.input.key.Key.NumPadEnter -> {
                    // With no options nothing is chosen, yet the key is still consumed.
                    if (options.isNotEmpty()) {
                        onChoose(
                            playerChoiceDialogActiveIndex(activeIndexState)
                        )
                    }
                    return true
                }
                else -> return false
            }
        }
}
