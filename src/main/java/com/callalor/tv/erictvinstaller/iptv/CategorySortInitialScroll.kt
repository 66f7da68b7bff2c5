/*
 * Sets up the sort dialog when it opens. It disarms actions, jumps once to the clamped selection
 * and focuses the close control, then re-arms actions after two seconds.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun categorySortInitialScroll(
    groups: List<XtreamCategory>, actionsArmed: MutableState<Boolean>,
    initialListPositioned: MutableState<Boolean>, selectedIndex: MutableState<Int>,
    listState: LazyListState, closeFocus: FocusRequester,
) {
    actionsArmed.value = false
    // The empty check keeps coerceIn(0, -1) from throwing, and leaves the flag false so a later
    // call can still position.
    if (groups.isNotEmpty() && !initialListPositioned.value) {
        runCatching { listState.scrollToItem(selectedIndex.value.coerceIn(0, groups.lastIndex)) }
        initialListPositioned.value = true
    }
    runCatching { closeFocus.requestFocus() }
    // Actions stay disarmed for two seconds after the dialog opens.
    delay(2_000L)
    // Not reached if the coroutine is cancelled during the delay, so actions stay disarmed.
    actionsArmed.value = true
}
