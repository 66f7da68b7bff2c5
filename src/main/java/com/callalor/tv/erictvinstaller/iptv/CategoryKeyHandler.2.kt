/*
 * Turns key events on one category row into navigation, selection and long-press actions, and
 * returns true when the event is consumed. Select keys are split across two events. KeyDown
 * records the press time and starts a 450 ms job that may fire onCategoryLongPress. KeyUp cancels
 * that job and selects the row only if no long press fired. This state is held in the passed-in
 * MutableState holders, so it lasts between events.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Key event handler for each category row.
 * Handles onKeyEvent to support long-press on category items.
 */
internal class CategoryKeyHandler(
    private val idx: Int,
    private val onSearch: (() -> Unit)?,
    private val searchButtonRequester: FocusRequester,
    private val onSelectCategory: (Int) -> Unit,
    private val streamFocusRequester: FocusRequester,
    private val onSidebarExitLeft: (() -> Unit)?,
    private val onCategoryLongPress: ((XtreamCategory) -> Unit)?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val catLongPressJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val catOkDownAt: androidx.compose.runtime.MutableState<Long?>,
    private val catLongPressTriggered: androidx.compose.runtime.MutableState<Boolean>,
    private val catSuppressClickAfterLongPress: androidx.compose.runtime.MutableState<Boolean>,
    private val cat: XtreamCategory,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handleKey(keyEvent)

    fun handleKey(event: KeyEvent): Boolean {
        // Center, Enter and NumPad Enter all count as select and share the long-press path.
        val isSelectKey = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        val handled = when {
            // Only the top row, and only when a search action exists, moves up to the search
            // button; both events are consumed, but focus moves only on KeyDown.
            event.key == Key.DirectionUp && idx == 0 && onSearch != null -> {
                if (event.type == KeyEventType.KeyDown) try { searchButtonRequester.requestFocus() } catch (e: Exception) {}
                true
            }
            // Right KeyDown is consumed without acting, so the row is selected on KeyUp instead.
            event.key == Key.DirectionRight && event.type == KeyEventType.KeyDown -> true
            // Clears any pending long-press state so a held select key can't fire later, then
            // selects this row and moves focus to the stream requester.
            event.key == Key.DirectionRight && event.type == KeyEventType.KeyUp -> {
                catLongPressJob.value?.cancel()
                catLongPressJob.value = null
                catOkDownAt.value = null
                catLongPressTriggered.value = false
                onSelectCategory(idx)
                try { streamFocusRequester.requestFocus() } catch (e: Exception) {}
                true
            }
            (event.key == Key.DirectionLeft || event.key == Key.Back) && event.type == KeyEventType.KeyUp -> {
                onSidebarExitLeft?.invoke()
                // Consumed only when an exit callback exists; otherwise false lets Left or Back go
                // to other handlers.
                onSidebarExitLeft != null
            }
            (event.key == Key.DirectionLeft || event.key == Key.Back) && event.type == KeyEventType.KeyDown -> {
                onSidebarExitLeft != null
            }
            isSelectKey && event.type == KeyEventType.KeyDown -> {
                // Holding the key for 450 ms triggers onCategoryLongPress; select happens on KeyUp.
                if (catOkDownAt.value == null) {
                    catOkDownAt.value = System.currentTimeMillis()
                    catLongPressTriggered.value = false
                    catSuppressClickAfterLongPress.value = false
                    catLongPressJob.value?.cancel()
                    // With no long-press callback no job starts, and a hold just selects on KeyUp.
                    catLongPressJob.value = if (onCategoryLongPress != null) {
                        scope.launch {
                            delay(450)
                            if (catOkDownAt.value != null && !catLongPressTriggered.value) {
                                catLongPressTriggered.value = true
                                catSuppressClickAfterLongPress.value = true
                                onCategoryLongPress(cat)
                                // Clears suppression 120 ms later, so a click arriving right after
                                // the long press is ignored but later clicks work.
                                launch {
                                    delay(120)
                                    catSuppressClickAfterLongPress.value = false
                                }
                            }
                        }
                    } else null
                }
                true
            }
            isSelectKey && event.type == KeyEventType.KeyUp -> {
                catLongPressJob.value?.cancel()
                catLongPressJob.value = null
                // Example: a 500 ms hold lets the job fire and set both flags, so the row isn't
                // selected; a 300 ms press cancels the job first, so it is.
                val shouldSelect = !catLongPressTriggered.value && !catSuppressClickAfterLongPress.value
                catOkDownAt.value = null
                catLongPressTriggered.value = false
                if (shouldSelect) {
                    onSelectCategory(idx)
                    try { streamFocusRequester.requestFocus() } catch (e: Exception) {}
                } else {
                    // Keeps suppression for another 120 ms so a click arriving after this KeyUp is
                    // still skipped.
                    scope.launch {
                        delay(120)
                        catSuppressClickAfterLongPress.value = false
                    }
                }
                true
            }
            else -> false
        }
        return handled
    }
}
