/*
 * Handles choosing a replay group. It records the group as focused, resets channel focus to the
 * first row, notifies the caller, and then enters the channel picker.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal class ReplayGroupSelectAction(
    private val idx: Int,
    private val onSelectReplayGroup: ((Int) -> Unit)?,
    private val onChooseAnotherGroup: (() -> Unit)?,
    private val focusedReplayGroupIndex: androidx.compose.runtime.MutableState<Int>,
    private val focusedChannelIndex: androidx.compose.runtime.MutableState<Int>,
    private val userInChannelPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val replayChannelsSafe: List<XtreamStream>,
    private val showChannelPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val showGroupPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val focusedPane: androidx.compose.runtime.MutableState<ReplayPaneFocus>,
    private val channelFocusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        focusedReplayGroupIndex.value = idx
        // The channel index is reset to 0 before the callback, so the chosen group's channel list
        // starts at its first entry.
        focusedChannelIndex.value = 0
        // onSelectReplayGroup takes precedence. onChooseAnotherGroup runs only when
        // onSelectReplayGroup is null, and if both are null no callback runs.
        if (onSelectReplayGroup != null) {
            onSelectReplayGroup.invoke(idx)
        } else {
            onChooseAnotherGroup?.invoke()
        }
        // This flag is set to true before focusChannelPicker, which receives this same state
        // object, so the call already sees the user as inside the channel picker.
        userInChannelPicker.value = true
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
