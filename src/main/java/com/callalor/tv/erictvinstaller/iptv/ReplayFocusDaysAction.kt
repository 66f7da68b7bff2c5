/*
 * Wraps focusDaysPane as a no-argument callback. It passes the captured channel-picker flag, the
 * picker and pane states, both day indices and the day focus requester straight through unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ReplayFocusDaysAction(
    private val canEnterDaysFromChannelPicker: Boolean,
    private val userInChannelPicker: MutableState<Boolean>,
    private val showChannelPicker: MutableState<Boolean>,
    private val showGroupPicker: MutableState<Boolean>,
    private val focusedPane: MutableState<ReplayPaneFocus>,
    private val selectedDayIndex: MutableState<Int>,
    private val focusedDayIndex: MutableState<Int>,
    private val dayFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        focusDaysPane(
            canEnterDaysFromChannelPicker = canEnterDaysFromChannelPicker,
            userInChannelPicker = userInChannelPicker,
            showChannelPicker = showChannelPicker,
            showGroupPicker = showGroupPicker,
            focusedPane = focusedPane,
            selectedDayIndex = selectedDayIndex,
            focusedDayIndex = focusedDayIndex,
            dayFocusRequester = dayFocusRequester
        )
    }
}
