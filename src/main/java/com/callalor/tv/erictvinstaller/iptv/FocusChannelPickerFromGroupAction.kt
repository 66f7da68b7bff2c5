/*
 * This is a () -> Unit object whose invoke passes the captured channel list, picker flags, pane
 * state and channel focus requester to focusChannelPicker. Its body is identical to
 * FocusChannelPickerAction, so swapping one for the other does not change behaviour.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal class FocusChannelPickerFromGroupAction(
    private val replayChannelsSafe: List<XtreamStream>,
    private val userInChannelPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val showChannelPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val showGroupPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val focusedPane: androidx.compose.runtime.MutableState<ReplayPaneFocus>,
    private val channelFocusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        focusChannelPicker(
            replayChannelsSafe,
            userInChannelPicker,
            showChannelPicker,
            showGroupPicker,
            focusedPane,
            channelFocusRequester,
        )
    }
}
