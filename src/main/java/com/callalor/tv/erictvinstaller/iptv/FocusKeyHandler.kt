/*
 * Turns key events on a focusable item into clicks, long presses and directional callbacks. On OK
 * key-down it records the press time and starts a LongPressFunction coroutine. On OK key-up it
 * cancels that coroutine and clicks only if no long press fired; otherwise it launches
 * ClickSuppressResetFunction. The MutableState values are shared between this handler and those
 * coroutines, so they must be the same instances for every event on one item.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FocusKeyHandler(
    private val nativeFocusEnabled: Boolean,
    private val enabled: Boolean,
    private val onLongPress: (() -> Unit)?,
    private val scope: CoroutineScope,
    private val onClick: () -> Unit,
    private val onRight: (() -> Unit)?,
    private val onWrapUp: (() -> Unit)?,
    private val onWrapDown: (() -> Unit)?,
    private val okDownAt: MutableState<Long?>,
    private val longPressTriggered: MutableState<Boolean>,
    private val suppressClickAfterLongPress: MutableState<Boolean>,
    private val longPressJob: MutableState<Job?>,
    private val longPressMs: Long,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false leaves the event unconsumed, so other handlers or the default focus
        // system can handle it.
        if (!nativeFocusEnabled) return false
        // A disabled item consumes every key, so none of them reaches anything else.
        if (!enabled) return true
        val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        if (isOk && event.type == KeyEventType.KeyDown) {
            // Auto-repeated key-downs while OK is held find okDownAt already set, so they are
            // consumed without restarting the timer.
            if (okDownAt.value == null) {
                okDownAt.value = System.currentTimeMillis()
                longPressTriggered.value = false
                suppressClickAfterLongPress.value = false
                // Cancels any job still left from an earlier press before a new one replaces it.
                longPressJob.value?.cancel()
                longPressJob.value = if (onLongPress == null) {
                    null
                } else {
                    scope.launch {
                        LongPressFunction(
                            longPressMs = longPressMs,
                            onLongPress = onLongPress,
                            okDownAt = okDownAt,
                            longPressTriggered = longPressTriggered,
                            suppressClickAfterLongPress = suppressClickAfterLongPress
                        ).invoke()
                    }
                }
            }
            return true
        }
        if (isOk && event.type == KeyEventType.KeyUp) {
            longPressJob.value?.cancel()
            longPressJob.value = null
            // For example, with longPressMs 500, a release after 200 ms clicks. A release after
            // 600 ms finds both flags true, so it does not click.
            val shouldClick = !longPressTriggered.value && !suppressClickAfterLongPress.value
            okDownAt.value = null
            longPressTriggered.value = false
            if (shouldClick) {
                onClick()
            } else {
                // Keep clicks suppressed for a short moment after a long press.
                scope.launch { ClickSuppressResetFunction(suppressClickAfterLongPress).invoke() }
            }
            return true
        }
        // Right, Up and Down are consumed only on key-up and only when their callback is given;
        // otherwise the event falls through unconsumed.
        if (event.key == Key.DirectionRight && event.type == KeyEventType.KeyUp && onRight != null) {
            onRight()
            return true
        }
        if (event.key == Key.DirectionUp && event.type == KeyEventType.KeyUp && onWrapUp != null) {
            onWrapUp()
            return true
        }
        if (event.key == Key.DirectionDown && event.type == KeyEventType.KeyUp && onWrapDown != null) {
            onWrapDown()
            return true
        }
        return false
    }
}
