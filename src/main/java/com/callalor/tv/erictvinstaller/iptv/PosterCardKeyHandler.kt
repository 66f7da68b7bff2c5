/*
 * Turns D-pad key events on one poster card into navigation and selection actions, returning true
 * when the event is consumed. Left, right, up and down act on KeyDown only. SELECT keys run a
 * press cycle through three MutableStates shared with PosterCardLongPressWait: KeyDown records the
 * press time and starts a wait job, and the following KeyUp cancels that job and clicks unless the
 * long press already fired.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Key handler for a poster card: left/right callbacks, up/down callback or
 * focus requester, and SELECT click or long-press.
 */
internal class PosterCardKeyHandler(
    private val onLeftPressed: (() -> Boolean)?,
    private val onRightPressed: (() -> Boolean)?,
    private val onUpPressed: (() -> Boolean)?,
    private val upFocusRequester: FocusRequester?,
    private val onDownPressed: (() -> Boolean)?,
    private val downFocusRequester: FocusRequester?,
    private val onLongPress: ((PosterEntry) -> Unit)?,
    private val scope: CoroutineScope,
    private val onClick: (PosterEntry) -> Unit,
    private val entry: PosterEntry,
    private val okDownAt: MutableState<Long?>,
    private val longPressTriggered: MutableState<Boolean>,
    private val longPressJob: MutableState<Job?>
) {
    operator fun invoke(event: KeyEvent): Boolean {
        val isDirectionalCenter = event.key == Key.DirectionCenter
        val isEnter = event.key == Key.Enter
        val isNumPadEnter = event.key == Key.NumPadEnter
        // Centre, Enter and NumPad Enter all count as SELECT and follow the same press cycle.
        val isSelect = isDirectionalCenter || isEnter || isNumPadEnter
        return when {
            // Left and right are consumed only if the callback returns true; with no callback they
            // fall through to the else branch and return false.
            event.key == Key.DirectionLeft && event.type == KeyEventType.KeyDown && onLeftPressed != null -> onLeftPressed.invoke()
            event.key == Key.DirectionRight && event.type == KeyEventType.KeyDown && onRightPressed != null -> onRightPressed.invoke()
            // A callback takes priority over the focus requester; a failed focus request is
            // swallowed, but the event still counts as consumed.
            event.key == Key.DirectionUp && event.type == KeyEventType.KeyDown -> {
                when {
                    onUpPressed != null -> onUpPressed.invoke()
                    upFocusRequester != null -> {
                        runCatching { upFocusRequester?.requestFocus() }
                        true
                    }
                    else -> false
                }
            }
            event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown -> {
                when {
                    onDownPressed != null -> onDownPressed.invoke()
                    downFocusRequester != null -> {
                        runCatching { downFocusRequester?.requestFocus() }
                        true
                    }
                    else -> false
                }
            }
            isSelect && event.type == KeyEventType.KeyDown -> {
                // Held keys repeat KeyDown, and only the first one, while okDownAt is still null,
                // starts a cycle, so the timestamp and the 450 ms wait are not restarted.
                if (okDownAt.value == null) {
                    okDownAt.value = System.currentTimeMillis()
                    longPressTriggered.value = false
                    longPressJob.value?.cancel()
                    // With no long-press callback the job is null, so the matching KeyUp always
                    // clicks.
                    longPressJob.value = onLongPress?.let {
                        scope.launch {
                            PosterCardLongPressWait(
                                onLongPress = it,
                                entry = entry,
                                okDownAt = okDownAt,
                                longPressTriggered = longPressTriggered
                            ).await()
                        }
                    }
                }
                true
            }
            isSelect && event.type == KeyEventType.KeyUp -> {
                longPressJob.value?.cancel()
                longPressJob.value = null
                // This is read before the reset below clears it, so a long press that already
                // fired swallows the click; a KeyUp with no recorded down still clicks.
                val triggered = longPressTriggered.value
                okDownAt.value = null
                longPressTriggered.value = false
                if (!triggered) {
                    onClick(entry)
                }
                true
            }
            else -> false
        }
    }
}
