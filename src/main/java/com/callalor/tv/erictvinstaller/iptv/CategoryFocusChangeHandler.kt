/*
 * Focus listener for one category row: it mirrors the row's focus into catFocused and marks idx as
 * hovered on gain. On loss it resets the press timestamp, the long-press flag and the pending job.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class CategoryFocusChangeHandler(
    private val idx: Int,
    private val catFocused: MutableState<Boolean>,
    private val hoveredCategoryIndex: androidx.compose.runtime.MutableIntState,
    private val catOkDownAt: MutableState<Long?>,
    private val catLongPressTriggered: MutableState<Boolean>,
    private val catLongPressJob: MutableState<Job?>
) : Function1<androidx.compose.ui.focus.FocusState, Unit> {
    operator override fun invoke(focusState: androidx.compose.ui.focus.FocusState) {
        catFocused.value = focusState.isFocused
        if (focusState.isFocused) {
            hoveredCategoryIndex.intValue = idx
        } else {
            // Clear the long-press state on focus loss.
            catOkDownAt.value = null
            catLongPressTriggered.value = false
            // Cancel before dropping the reference, or the running job would keep going untracked.
            catLongPressJob.value?.cancel()
            catLongPressJob.value = null
        }
    }
}
