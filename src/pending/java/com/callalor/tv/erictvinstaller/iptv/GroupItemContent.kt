/*
 * Builds the lambda that a lazy list calls to draw each replay group row: a
 * ReplayGroupListFocusCard titled with the group name, followed by a 5 dp spacer. Right arrow and
 * back are handled by separate action objects that take the same inputs: replayChannelsSafe, the
 * picker visibility states, focusedPaneState and channelFocusRequester. A card click goes to
 * SelectReplayGroupAction, which also gets the row index, both group callbacks and the
 * focused-index states. All rows share these state holders.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/**
 * Selection and focus are tracked separately, so they can fall on different rows. With
 * selectedGroupIndex 2 and safeFocusedReplayGroupIndex 5, row 2 is shown as selected while row 5
 * gets the requester. items[index] is read unchecked.
 */
internal fun GroupItemContent(
    items: List<XtreamCategory>,
    selectedGroupIndex: Int,
    safeFocusedReplayGroupIndex: Int,
    groupFocusRequester: FocusRequester,
    focusedPaneState: MutableState<LastFocusPane>,
    focusedReplayGroupIndexState: MutableState<Int>,
    replayChannelsSafe: List<XtreamStream>,
    showChannelPickerState: MutableState<Boolean>,
    showGroupPickerState: MutableState<Boolean>,
    focusedChannelIndexState: MutableState<Int>,
    onSelectReplayGroup: (Int) -> Unit,
    onChooseAnotherGroup: () -> Unit,
    userInChannelPickerState: MutableState<Boolean>,
    channelFocusRequester: FocusRequester
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val group = items[index]
    ReplayGroupListFocusCard(
        title = group.name,
        isSelected = index == selectedGroupIndex,
        // Only the focused row (or the first row) receives the focus requester
        focusRequester = if (index == safeFocusedReplayGroupIndex || (safeFocusedReplayGroupIndex == 0 && index == 0)) {
            // Only the row whose index equals safeFocusedReplayGroupIndex is bound here. A safe
            // index of 0 binds row 0.
            groupFocusRequester
        } else {
            // All other rows pass null and cannot be reached through groupFocusRequester.
            null
        },
        onFocused = FocusReplayGroupAction(index, focusedPaneState, focusedReplayGroupIndexState),
        onClick = NoOpGroupAction,
        onRightArrow = OpenChannelPickerAction(
            replayChannelsSafe,
            userInChannelPickerState,
            showChannelPickerState,
            showGroupPickerState,
            focusedPaneState,
            channelFocusRequester
        ),
        onBackArrow = ReturnToChannelPickerAction(
            replayChannelsSafe,
            userInChannelPickerState,
            showChannelPickerState,
            showGroupPickerState,
            focusedPaneState,
            channelFocusRequester
        ),
        onClickCard = SelectReplayGroupAction(
            index,
            onSelectReplayGroup,
            onChooseAnotherGroup,
            focusedReplayGroupIndexState,
            focusedChannelIndexState,
            userInChannelPickerState,
            replayChannelsSafe,
            showChannelPickerState,
            showGroupPickerState,
            focusedPaneState,
            channelFocusRequester
        )
    )
    Spacer(modifier = Modifier.height(5.dp))
}
