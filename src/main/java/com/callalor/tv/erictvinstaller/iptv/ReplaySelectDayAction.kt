/*
 * Selects day idx through selectReplayDay, the same call ReplayDayProgramsAction makes, but leaves
 * the pane focus alone instead of moving into the programme list.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * idx is fixed at construction, so each day row needs its own instance.
 */
internal class ReplaySelectDayAction(
    private val idx: Int,
    private val dayGroups: List<ReplayDayGroupUi>,
    private val selectedDayIndex: MutableState<Int>,
    private val focusedDayIndex: MutableState<Int>,
    private val selectedProgramIndex: MutableState<Int>,
    private val pendingProgramScrollIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectReplayDay(
            dayGroups = dayGroups,
            selectedDayIndex = selectedDayIndex,
            focusedDayIndex = focusedDayIndex,
            selectedProgramIndex = selectedProgramIndex,
            pendingProgramScrollIndex = pendingProgramScrollIndex,
            index = idx
        )
    }
}
