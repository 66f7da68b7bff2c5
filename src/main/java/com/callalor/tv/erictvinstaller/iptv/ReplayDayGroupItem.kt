/*
 * Renders one row of the replay day list. It reads the day group at the given index, derives its
 * programme count label, its selected flag and whether it holds the day focus requester, and hands
 * these to ReplayDayFocusCard with four action objects. The actions receive the shared
 * MutableState delegates themselves rather than their current values, so when they run they work
 * on the live state shared with the other panes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal class ReplayDayGroupItem(
    private val items: List<ReplayDayGroupUi>,
    private val safeDayIndex: Int,
    private val safeFocusedDayIndex: Int,
    private val dayFocusRequester: FocusRequester,
    private val focusedPaneDelegate: MutableState<ReplayPaneFocus>,
    private val focusedDayIndexDelegate: MutableState<Int>,
    private val replayChannelsSafe: List<XtreamStream>,
    private val focusedChannelIndexDelegate: MutableState<Int>,
    private val channel: XtreamStream,
    private val showChannelPickerDelegate: MutableState<Boolean>,
    private val showGroupPickerDelegate: MutableState<Boolean>,
    private val dayGroups: List<ReplayDayGroupUi>,
    private val selectedDayIndexDelegate: MutableState<Int>,
    private val selectedProgramIndexDelegate: MutableState<Int>,
    private val pendingProgramScrollIndexDelegate: MutableState<Int?>,
    private val userInChannelPickerDelegate: MutableState<Boolean>,
    private val channelFocusRequester: FocusRequester,
    private val programFocusRequester: FocusRequester,
) : LazyItemScopeComposable {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        val dayLabel = group.label
        // The plural is chosen by size > 1, so a group of 1 reads "1 programme" and a group of 3
        // reads "3 programmes".
        val count = "${group.items.size} programme${if (group.items.size > 1) "s" else ""}"
        val dayStartMs = group.dayStartMs
        val dayIndex = index
        val selected = dayIndex == safeDayIndex
        // Only the row whose index equals safeFocusedDayIndex gets dayFocusRequester, and every
        // other row gets null, so at most one day card holds it. With safeFocusedDayIndex 0, that
        // row is the first.
        val focusRequester = if (
            dayIndex == safeFocusedDayIndex ||
            (safeFocusedDayIndex == 0 && dayIndex == 0)
        ) dayFocusRequester else null
        // remember keeps one action object across recompositions of this row and builds a new one
        // only when the index or a listed delegate changes.
        val onFocusDay = remember(index, focusedPaneDelegate, focusedDayIndexDelegate) {
            ReplayDaySelectAction(index, focusedPaneDelegate, focusedDayIndexDelegate)
        }
        // userInChannelPickerDelegate and channelFocusRequester are passed in but are not remember
        // keys, so the action keeps the ones it was first built with.
        val onOpenChannels = remember(
            replayChannelsSafe,
            focusedChannelIndexDelegate,
            channel,
            showChannelPickerDelegate,
            showGroupPickerDelegate,
            focusedPaneDelegate,
        ) {
            ReplayOpenChannelPickerAction(
                replayChannelsSafe, userInChannelPickerDelegate, channel, focusedChannelIndexDelegate,
                showChannelPickerDelegate, showGroupPickerDelegate, focusedPaneDelegate, channelFocusRequester,
            )
        }
        // Both day-selection actions get this index, dayGroups and the day, programme and
        // pending-scroll delegates. onEnterDay also takes the picker and pane delegates and
        // programFocusRequester, while onScrollToDay takes none of those.
        val onEnterDay = remember(
            dayGroups,
            index,
            selectedDayIndexDelegate,
            focusedDayIndexDelegate,
            selectedProgramIndexDelegate,
            pendingProgramScrollIndexDelegate,
            showChannelPickerDelegate,
            showGroupPickerDelegate,
            focusedPaneDelegate,
        ) {
            ReplayDayProgramsAction(
                dayGroups, index, selectedDayIndexDelegate, focusedDayIndexDelegate, selectedProgramIndexDelegate,
                pendingProgramScrollIndexDelegate, showChannelPickerDelegate, showGroupPickerDelegate, focusedPaneDelegate,
                programFocusRequester,
            )
        }
        val onScrollToDay = remember(
            index,
            dayGroups,
            selectedDayIndexDelegate,
            focusedDayIndexDelegate,
            selectedProgramIndexDelegate,
            pendingProgramScrollIndexDelegate,
        ) {
            ReplaySelectDayAction(
                index, dayGroups, selectedDayIndexDelegate, focusedDayIndexDelegate, selectedProgramIndexDelegate,
                pendingProgramScrollIndexDelegate,
            )
        }

        ReplayDayFocusCard(
            label = dayLabel,
            metaLabel = count,
            dayStartMs = dayStartMs,
            selected = selected,
            focusRequester = focusRequester,
            onFocusDay = onFocusDay,
            onOpenChannels = onOpenChannels,
            onEnterDay = onEnterDay,
            onScrollToDay = onScrollToDay,
        )
        // The 2dp gap is emitted inside the item, so it is part of each row's slot and also
        // follows the last row.
        Spacer(Modifier.height(2.dp))
    }
}
