/*
 * Callback that moves into the days pane, but only when entry is allowed and the captured stream
 * is the channel currently shown, matched by id. In every other case invoke does nothing and no
 * state is touched.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal class ReplayDaysFocusAction(
    private val canEnterDaysFromChannelPicker: Boolean,
    private val stream: XtreamStream,
    private val channel: XtreamStream,
    private val userInChannelPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val showChannelPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val showGroupPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val focusedPane: androidx.compose.runtime.MutableState<ReplayPaneFocus>,
    private val selectedDayIndex: androidx.compose.runtime.MutableState<Int>,
    private val focusedDayIndex: androidx.compose.runtime.MutableState<Int>,
    private val dayFocusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Both checks must pass. canEnterDaysFromChannelPicker is fixed at construction, and ids
        // are compared rather than objects, so a different XtreamStream instance with the same id
        // still qualifies.
        if (canEnterDaysFromChannelPicker && stream.id == channel.id) {
            focusDaysPane(
                canEnterDaysFromChannelPicker,
                userInChannelPicker,
                showChannelPicker,
                showGroupPicker,
                focusedPane,
                selectedDayIndex,
                focusedDayIndex,
                dayFocusRequester,
            )
        }
    }
}
