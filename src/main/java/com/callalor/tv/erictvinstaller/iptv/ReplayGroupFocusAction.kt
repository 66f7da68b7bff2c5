/*
 * Callback for one group row. Its invoke records idx as the focused group index and sets the pane
 * state to CHANNELS.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ReplayGroupFocusAction(
    private val idx: Int,
    private val focusedPane: androidx.compose.runtime.MutableState<ReplayPaneFocus>,
    private val focusedReplayGroupIndex: androidx.compose.runtime.MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        focusedPane.value = ReplayPaneFocus.CHANNELS
        focusedReplayGroupIndex.value = idx
    }
}
