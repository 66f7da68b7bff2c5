/*
 * Opens the replay channel picker. It hands the channel list, the current channel, the
 * user-in-picker flag, the focused row, both picker flags, the pane focus and the channel focus
 * requester to openReplayChannelPicker, which does all the work. All state changes and focus
 * requests happen in that shared routine, so this class stays a thin callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ReplayOpenChannelPickerAction(
    private val replayChannelsSafe: List<XtreamStream>,
    private val userInChannelPicker: MutableState<Boolean>,
    private val channel: XtreamStream,
    private val focusedChannelIndex: MutableState<Int>,
    private val showChannelPicker: MutableState<Boolean>,
    private val showGroupPicker: MutableState<Boolean>,
    private val focusedPane: MutableState<ReplayPaneFocus>,
    private val channelFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        openReplayChannelPicker(
            replayChannelsSafe = replayChannelsSafe,
            userInChannelPicker = userInChannelPicker,
            channel = channel,
            focusedChannelIndex = focusedChannelIndex,
            showChannelPicker = showChannelPicker,
            showGroupPicker = showGroupPicker,
            focusedPane = focusedPane,
            channelFocusRequester = channelFocusRequester
        )
    }
}
