/*
 * Has the same constructor and body as ReplayFocusDaysAction. It delegates to focusDaysPane with
 * every captured value unchanged, so both actions move focus to the days pane through one shared
 * routine.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ReplayFocusDaysFallbackAction(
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
