/*
 * Focuses the programs pane and marks row idx as the selected programme, without touching the
 * selected day or the pending scroll.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class ReplayProgramSelectAction(
    private val idx: Int,
    private val focusedPane: MutableState<ReplayPaneFocus>,
    private val selectedProgramIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        focusedPane.value = ReplayPaneFocus.PROGRAMS
        selectedProgramIndex.value = idx
    }
}
