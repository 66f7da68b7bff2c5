/*
 * Opens a replay day and moves straight into its programme list. It first selects the day through
 * selectReplayDay, then focuses the programs pane at the entry that firstReplayDisplayIndex picks
 * from that day's items.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ReplayDayProgramsAction(
    private val dayGroups: List<ReplayDayGroupUi>,
    private val idx: Int,
    private val selectedDayIndex: MutableState<Int>,
    private val focusedDayIndex: MutableState<Int>,
    private val selectedProgramIndex: MutableState<Int>,
    private val pendingProgramScrollIndex: MutableState<Int?>,
    private val showChannelPicker: MutableState<Boolean>,
    private val showGroupPicker: MutableState<Boolean>,
    private val focusedPane: MutableState<ReplayPaneFocus>,
    private val programFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        // If idx is outside dayGroups, this gives an empty list instead of throwing, so both steps
        // below still run.
        val dayItems = dayGroups.getOrNull(idx)
            ?.items
            ?: emptyList()
        // Runs before focusProgramsPane, so the day selection is written before the programs pane
        // takes focus.
        selectReplayDay(
            dayGroups = dayGroups,
            selectedDayIndex = selectedDayIndex,
            focusedDayIndex = focusedDayIndex,
            selectedProgramIndex = selectedProgramIndex,
            pendingProgramScrollIndex = pendingProgramScrollIndex,
            index = idx
        )
        // Derived from dayItems, which was read before selectReplayDay ran, so it depends only on
        // dayGroups and idx.
        val nowIndex = firstReplayDisplayIndex(dayItems)
        focusProgramsPane(
            dayGroups = dayGroups,
            selectedDayIndex = selectedDayIndex,
            selectedProgramIndex = selectedProgramIndex,
            showChannelPicker = showChannelPicker,
            showGroupPicker = showGroupPicker,
            focusedPane = focusedPane,
            pendingProgramScrollIndex = pendingProgramScrollIndex,
            programFocusRequester = programFocusRequester,
            day = idx,
            programIndex = nowIndex
        )
    }
}
