/*
 * Marks day row idx as focused in the days pane without changing the selected day. Changing the
 * selected day is done by ReplaySelectDayAction.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class ReplayDaySelectAction(
    private val idx: Int,
    private val focusedPane: MutableState<ReplayPaneFocus>,
    private val focusedDayIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        focusedPane.value = ReplayPaneFocus.DAYS
        focusedDayIndex.value = idx
    }
}
