/*
 * Wraps a call to focusChannelPicker in a no-argument function object. A caller can pass it as a
 * plain () -> Unit callback, while the channel list, the three picker flags, the pane state and
 * the channel focus requester stay captured from construction.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal class FocusChannelPickerAction(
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
