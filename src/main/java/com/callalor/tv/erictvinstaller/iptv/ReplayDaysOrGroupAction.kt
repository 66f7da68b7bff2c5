/*
 * Picks one of two paths on invoke. When entry is allowed and the captured stream's id equals the
 * shown channel's id, it hands the day state to focusDaysPane. Otherwise it hands the group list,
 * callback and group focus state to openReplayGroupPicker. The same picker flags and pane state
 * objects are passed to whichever branch runs.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

/**
 * Passe aux jours si la chaîne courante est celle affichée, sinon rouvre le sélecteur de groupes.
 */
internal class ReplayDaysOrGroupAction(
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
    private val replayGroups: List<XtreamCategory>,
    private val onChooseAnotherGroup: (() -> Unit)?,
    private val selectedGroupIndex: Int,
    private val focusedReplayGroupIndex: androidx.compose.runtime.MutableState<Int>,
    private val groupFocusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // If canEnterDaysFromChannelPicker is false, the ids are never compared and the group
        // picker path runs. If it is true but the ids differ, the group picker path also runs.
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
        } else {
            // onChooseAnotherGroup may be null and is passed on as is, together with
            // selectedGroupIndex, which is a plain Int fixed at construction.
            openReplayGroupPicker(
                replayGroups,
                onChooseAnotherGroup,
                selectedGroupIndex,
                showChannelPicker,
                showGroupPicker,
                focusedPane,
                focusedReplayGroupIndex,
                groupFocusRequester,
            )
        }
    }
}
