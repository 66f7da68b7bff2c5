/*
 * Callback for one channel row. Its invoke marks the CHANNELS pane as focused and records this
 * row's fixed idx as the focused channel index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ReplayChannelFocusAction(
    private val idx: Int,
    private val focusedPane: androidx.compose.runtime.MutableState<ReplayPaneFocus>,
    private val focusedChannelIndex: androidx.compose.runtime.MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        focusedPane.value = ReplayPaneFocus.CHANNELS
        focusedChannelIndex.value = idx
    }
}
