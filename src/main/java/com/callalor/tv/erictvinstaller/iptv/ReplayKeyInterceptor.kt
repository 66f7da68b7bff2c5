/*
 * Routes Left, Right and Back between the replay screen's group picker, channel picker, days pane
 * and programs pane. The caller's MutableState flags (showGroupPicker, showChannelPicker,
 * focusedPane) choose the branch for each key. On key up, shared helpers such as
 * focusChannelPicker, focusDaysPane and openReplayGroupPicker rewrite those flags and request
 * focus. The matching key down is consumed but does nothing, so each press acts once.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * The plain constructor values (the lists, channel, selectedGroupIndex,
 * canEnterDaysFromChannelPicker) are fixed for this instance. The MutableState holders are read
 * fresh on every key.
 */
internal class ReplayKeyInterceptor(
    private val canEnterDaysFromChannelPicker: Boolean,
    private val dayGroups: List<ReplayDayGroupUi>,
    private val showGroupPicker: MutableState<Boolean>,
    private val replayChannelsSafe: List<XtreamStream>,
    private val userInChannelPicker: MutableState<Boolean>,
    private val showChannelPicker: MutableState<Boolean>,
    private val focusedPane: MutableState<ReplayPaneFocus>,
    private val channelFocusRequester: FocusRequester,
    private val selectedDayIndex: MutableState<Int>,
    private val focusedDayIndex: MutableState<Int>,
    private val dayFocusRequester: FocusRequester,
    private val replayGroups: List<XtreamCategory>,
    private val onChooseAnotherGroup: () -> Unit,
    private val selectedGroupIndex: Int,
    private val focusedReplayGroupIndex: MutableState<Int>,
    private val groupFocusRequester: FocusRequester,
    private val channel: XtreamStream,
    private val focusedChannelIndex: MutableState<Int>,
    private val selectedProgramIndex: MutableState<Int>,
    private val pendingProgramScrollIndex: MutableState<Int?>,
    private val programFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Any other event type passes through unconsumed.
        if ((event.type != KeyEventType.KeyDown && event.type != KeyEventType.KeyUp)) return false
        // Branch order matters. An open group picker wins over every other check, then the channel
        // picker, then the pane in focus. A key with no matching branch reaches else and is not
        // consumed.
        when {
            // Back from the group picker returns to the channel picker.
            showGroupPicker.value && isReplayBackKey(event) -> {
                // Acting only on key up while still consuming key down keeps the down from
                // reaching other handlers.
                if (event.type != KeyEventType.KeyDown) {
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
            // Back counts as leaving channels either while the picker overlay is shown or while
            // the channels pane has focus.
            isReplayBackKey(event) && (showChannelPicker.value || focusedPane.value == ReplayPaneFocus.CHANNELS) -> {
                if (event.type != KeyEventType.KeyDown) {
                    // With days available, Back moves on to the days pane. Otherwise it opens the
                    // group picker.
                    if (canEnterDaysFromChannelPicker) {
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
            // Back from programs goes to the days pane through the shared helper.
            isReplayBackKey(event) && focusedPane.value == ReplayPaneFocus.PROGRAMS -> {
                if (event.type != KeyEventType.KeyDown) {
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
            // Left is consumed with no action while the group picker is open.
            showGroupPicker.value && isReplayLeftKey(event) -> {}
            // Right from the group picker goes to the channel picker, the same as Back.
            showGroupPicker.value && isReplayRightKey(event) -> {
                if (event.type != KeyEventType.KeyDown) {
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
            // Left is consumed with no action while the channel picker is shown.
            showChannelPicker.value && isReplayLeftKey(event) -> {}
            showChannelPicker.value && isReplayRightKey(event) -> {
                if (event.type != KeyEventType.KeyDown) {
                    // When days cannot be entered, Right is still consumed but does nothing.
                    if (canEnterDaysFromChannelPicker) {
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
            // Left from days opens the channel picker, passing the current channel and
            // focusedChannelIndex along.
            !showChannelPicker.value && focusedPane.value == ReplayPaneFocus.DAYS && isReplayLeftKey(event) -> {
                if (event.type != KeyEventType.KeyDown) {
                    openReplayChannelPicker(
                        replayChannelsSafe,
                        userInChannelPicker,
                        channel,
                        focusedChannelIndex,
                        showChannelPicker,
                        showGroupPicker,
                        focusedPane,
                        channelFocusRequester,
                    )
                }
            }
            !showChannelPicker.value && focusedPane.value == ReplayPaneFocus.DAYS && isReplayRightKey(event) -> {
                if (event.type != KeyEventType.KeyDown) {
                    // getOrNull keeps an out-of-range focused index from throwing. Such a day
                    // yields an empty item list for firstReplayDisplayIndex.
                    val day = dayGroups.getOrNull(focusedDayIndex.value)
                    val dayItems = day?.items ?: emptyList()
                    // The focused day is made the selected day first, so focusProgramsPane works
                    // on the day just chosen.
                    selectReplayDay(dayGroups, selectedDayIndex, focusedDayIndex, selectedProgramIndex, pendingProgramScrollIndex, focusedDayIndex.value)
                    // The program position starts at firstReplayDisplayIndex of that day's items.
                    focusProgramsPane(
                        dayGroups = dayGroups,
                        selectedDayIndex = selectedDayIndex,
                        selectedProgramIndex = selectedProgramIndex,
                        showChannelPicker = showChannelPicker,
                        showGroupPicker = showGroupPicker,
                        focusedPane = focusedPane,
                        pendingProgramScrollIndex = pendingProgramScrollIndex,
                        programFocusRequester = programFocusRequester,
                        day = focusedDayIndex.value,
                        programIndex = firstReplayDisplayIndex(dayItems),
                    )
                }
            }
            // Left from programs returns to days inline. It closes both pickers and puts day focus
            // back on the selected day rather than the last focused one.
            focusedPane.value == ReplayPaneFocus.PROGRAMS && isReplayLeftKey(event) -> {
                if (event.type != KeyEventType.KeyDown) {
                    userInChannelPicker.value = false
                    showChannelPicker.value = false
                    showGroupPicker.value = false
                    focusedPane.value = ReplayPaneFocus.DAYS
                    focusedDayIndex.value = selectedDayIndex.value
                    // requestFocus throws if the requester is not attached. runCatching ignores
                    // that, so the state changes above still stand.
                    runCatching { dayFocusRequester.requestFocus() }
                }
            }
            // Right in programs is consumed with no action.
            focusedPane.value == ReplayPaneFocus.PROGRAMS && isReplayRightKey(event) -> {}
            else -> return false
        }
        // Every matched branch reaches here, so a matched key is consumed on both down and up even
        // when no action runs.
        return true
    }
}
