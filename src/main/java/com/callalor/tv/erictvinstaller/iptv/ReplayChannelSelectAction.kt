/*
 * Handles a click on a channel row in the replay picker: it leaves picker mode, remembers the
 * clicked row, then either switches to that channel or, when the row is the current channel,
 * closes both pickers and focuses the days pane on the selected day.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ReplayChannelSelectAction(
    private val idx: Int,
    private val stream: XtreamStream,
    private val channel: XtreamStream,
    private val onSelectChannel: (XtreamStream) -> Unit,
    private val itemsIndexedScope: LazyItemScope,
    private val userInChannelPicker: MutableState<Boolean>,
    private val focusedChannelIndex: MutableState<Int>,
    private val showChannelPicker: MutableState<Boolean>,
    private val showGroupPicker: MutableState<Boolean>,
    private val focusedPane: MutableState<ReplayPaneFocus>,
    private val selectedDayIndex: MutableState<Int>,
    private val focusedDayIndex: MutableState<Int>,
    private val dayFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        userInChannelPicker.value = false
        focusedChannelIndex.value = idx
        // Channels are compared by id, so a different stream object for the current channel only
        // closes the pickers and does not switch.
        if (stream.id != channel.id) {
            onSelectChannel(stream)
        } else {
            showChannelPicker.value = false
            showGroupPicker.value = false
            focusedPane.value = ReplayPaneFocus.DAYS
            focusedDayIndex.value = selectedDayIndex.value
            // requestFocus throws if the requester is not yet attached, and runCatching swallows
            // that failure while keeping the state changes above.
            runCatching { dayFocusRequester.requestFocus() }
        }
    }
}
