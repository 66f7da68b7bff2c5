/*
 * Handles remote-control key events for the tonight tab's motor mode and returns true when it
 * consumes an event. Nothing is handled unless the motor has focus. With no rows, OK only disarms,
 * and Up/Down try to move focus to the top chip, falling back to a reset launched on motorScope.
 * OK is armed on key-down and opens the focused card on key-up. Up/Down move the focused row in a
 * coroutine with a 72 ms throttle, and Left/Right move card focus. All navigation state is shared
 * through the Compose state holders passed in.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Télécommande (Enter/OK) / direction du mode moteur de l’onglet « ce soir ». */
internal class ProgramsTvTonightMotorKeyListener(
    private val displayTonightRows: List<Pair<ProgramGuideRowUi, List<TonightProgramUi>>>,
    private val motorScope: CoroutineScope,
    private val motorFocused: MutableState<Boolean>,
    private val motorOkArmed: MutableState<Boolean>,
    private val motorUpChipRequester: FocusRequester,
    private val rowsListState: LazyListState,
    private val gridSlotView: Boolean,
    private val useEveningSlotsForMotor: Boolean,
    private val focusedRowIndex: MutableIntState,
    private val tmdbPosterByKey: MutableState<Map<String, String?>>,
    private val focusedCardIndex: MutableIntState,
    private val onOpenChannel: (XtreamStream) -> Unit,
    private val tonightDetail: MutableState<Pair<XtreamStream, TonightProgramUi>?>,
    private val lastMotorMoveMs: MutableState<Long>,
    private val onRowFocused: (XtreamStream) -> Unit,
    private val scrollableRowStates: Map<Int, LazyListState>,
    private val focusedRowChannelId: MutableState<Int?>,
    private val focusedCardKey: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Returning false lets other handlers receive the event while the motor area is unfocused.
        if (!readMotorFocused(motorFocused)) return false
        val k = e.key
        val isDpad =
            k == Key.DirectionUp ||
                k == Key.DirectionDown ||
                k == Key.DirectionLeft ||
                k == Key.DirectionRight
        val isOk =
            k == Key.DirectionCenter ||
                k == Key.Enter ||
                k == Key.NumPadEnter
        // With no rows, nothing can be opened or moved, yet every OK and arrow key is still
        // consumed rather than passed on.
        if (displayTonightRows.isEmpty()) {
            if (!isOk && !isDpad) return false
            if (isOk) writeMotorOkArmed(motorOkArmed, false)
            val vertical = k == Key.DirectionUp || k == Key.DirectionDown
            // Only the first key-down of a press acts, since repeatCount is 0 only then. Held keys
            // and key-ups are consumed without effect.
            if (vertical && e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount == 0) {
                val focusedTop =
                    runCatching { motorUpChipRequester.requestFocus() }.isSuccess
                // runCatching turns a throw from requestFocus into a failure, so the reset then
                // runs on motorScope instead.
                if (!focusedTop) {
                    motorScope.launch {
                        resetMotorFocus(
                            rowsListState,
                            motorFocused,
                            motorUpChipRequester,
                        )
                    }
                }
            }
            return true
        }
        // OK is split across down and up. Down arms it, and only an up seen while armed opens the
        // card, so a key-up without an earlier key-down here does nothing.
        if (isOk) {
            when (e.type) {
                KeyEventType.KeyDown -> writeMotorOkArmed(motorOkArmed, true)
                KeyEventType.KeyUp ->
                    if (readMotorOkArmed(motorOkArmed)) {
                        // Disarming before opening keeps a second key-up from opening the card
                        // again.
                        writeMotorOkArmed(motorOkArmed, false)
                        openFocusedMotorCard(
                            rowsListState,
                            motorScope,
                            displayTonightRows,
                            gridSlotView,
                            useEveningSlotsForMotor,
                            focusedRowIndex,
                            tmdbPosterByKey,
                            focusedCardIndex,
                            onOpenChannel,
                            tonightDetail,
                        )
                    }
            }
            return true
        }
        // Every arrow key is consumed from here on, and any other key returns false.
        when (k) {
            Key.DirectionUp,
            Key.DirectionDown,
            -> {
                // Vertical moves happen only on key-down, repeats included, and key-ups are
                // swallowed.
                if (e.type != KeyEventType.KeyDown) return true
                val d = if (k == Key.DirectionDown) 1 else -1
                // Up from row 0 or below goes to the top chip instead of moving. Repeats are
                // ignored here, so holding Up does not keep retrying.
                if (d == -1 && readFocusedRowIndex(focusedRowIndex) <= 0) {
                    if (e.nativeKeyEvent.repeatCount == 0) {
                        val focusedTop =
                            runCatching { motorUpChipRequester.requestFocus() }.isSuccess
                        if (!focusedTop) {
                            motorScope.launch {
                                resetMotorFocusAtTop(
                                    rowsListState,
                                    motorFocused,
                                    focusedRowIndex,
                                    motorUpChipRequester,
                                )
                            }
                        }
                    }
                    return true
                }
                val now = System.currentTimeMillis()
                // Moves less than 72 ms apart are dropped but still consumed. For example, with
                // the last move at 1000 ms, a key at 1050 ms is ignored and one at 1072 ms moves.
                // Only accepted moves update the timestamp.
                if (now - readLastMotorMoveMs(lastMotorMoveMs) < 72L) return true
                writeLastMotorMoveMs(lastMotorMoveMs, now)
                motorScope.launch {
                    // The index is read when the coroutine runs, not when the key arrived. Down
                    // from the last row yields an index one past the end, and no bound is applied
                    // here.
                    val next = readFocusedRowIndex(focusedRowIndex) + d
                    moveRowFocusTo(
                        displayTonightRows = displayTonightRows,
                        onRowFocused = onRowFocused,
                        rowsListState = rowsListState,
                        focusedRowIndex = focusedRowIndex,
                        gridSlotView = gridSlotView,
                        focusedCardIndex = focusedCardIndex,
                        useEveningSlotsForMotor = useEveningSlotsForMotor,
                        scrollableRowStates = scrollableRowStates,
                        focusedRowChannelId = focusedRowChannelId,
                        focusedCardKey = focusedCardKey,
                        targetIndex = next,
                    )
                }
                return true
            }
            Key.DirectionLeft,
            Key.DirectionRight,
            -> {
                // Left/Right act on every key-down, repeats included, with no throttle.
                // moveCardFocus is called directly and receives motorScope.
                if (e.type == KeyEventType.KeyDown) {
                    val d = if (k == Key.DirectionRight) 1 else -1
                    moveCardFocus(
                        focusedRowIndex,
                        displayTonightRows,
                        gridSlotView,
                        useEveningSlotsForMotor,
                        focusedCardIndex,
                        focusedCardKey,
                        scrollableRowStates,
                        motorScope,
                        d,
                    )
                }
                return true
            }
            else -> return false
        }
    }
}
