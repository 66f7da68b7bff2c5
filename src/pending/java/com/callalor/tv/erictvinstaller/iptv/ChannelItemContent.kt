/*
 * Builds the lambda that a lazy list calls to draw each replay channel row. Each row is a
 * ReplayChannelFocusCard labelled with a 1-based number and the channel name, followed by a 5 dp
 * spacer. The card's focus, right-arrow, back and click handlers are action objects built from the
 * same MutableState holders and focus requesters passed in here. Because every row shares those
 * holders, a change made by one row's action is seen by all other rows and by the caller. The
 * card-click action also receives the LazyItemScope as this.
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
 * The index is read straight from items with no bounds check, so the list must cover every index
 * the caller uses. A row counts as current when its id equals channel.id, and labels start at 1:
 * index 0 with name News shows "1. News".
 */
internal fun ChannelItemContent(
    items: List<XtreamStream>,
    channel: XtreamStream,
    safeFocusedChannelIndex: Int,
    channelFocusRequester: FocusRequester,
    focusedPaneState: MutableState<LastFocusPane>,
    focusedChannelIndexState: MutableState<Int>,
    canEnterDaysFromChannelPicker: Boolean,
    showChannelPickerState: MutableState<Boolean>,
    showGroupPickerState: MutableState<Boolean>,
    focusedDayIndexState: MutableState<Int>,
    selectedDayIndexState: MutableState<Int>,
    replayGroups: List<XtreamCategory>,
    onChooseAnotherGroup: () -> Unit,
    focusedReplayGroupIndexState: MutableState<Int>,
    selectedGroupIndex: Int,
    onSelectChannel: (XtreamStream) -> Unit,
    userInChannelPickerState: MutableState<Boolean>,
    dayFocusRequester: FocusRequester,
    groupFocusRequester: FocusRequester
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val selectedChannel = items[index]
    ReplayChannelFocusCard(
        listTitle = "${index + 1}. ${selectedChannel.name}",
        iconUrl = selectedChannel.icon,
        isCurrent = selectedChannel.id == channel.id,
        supportsReplay = selectedChannel.hasCatchup,
        focusable = true,
        // Only the focused row (or the first row) receives the focus requester
        focusRequester = if (index == safeFocusedChannelIndex || (safeFocusedChannelIndex == 0 && index == 0)) {
            // The condition reduces to index == safeFocusedChannelIndex. With a safe index of 3,
            // only row 3 is bound to channelFocusRequester, so at most one row holds it at a time.
            channelFocusRequester
        } else {
            // Every other row passes null, so requests made through channelFocusRequester never
            // target it.
            null
        },
        onFocused = FocusChannelAction(index, focusedPaneState, focusedChannelIndexState),
        onClick = NoOpChannelAction,
        onRightArrow = OpenChannelDaysAction(
            canEnterDaysFromChannelPicker,
            selectedChannel,
            channel,
            userInChannelPickerState,
            showChannelPickerState,
            showGroupPickerState,
            focusedPaneState,
            selectedDayIndexState,
            focusedDayIndexState,
            dayFocusRequester
        ),
        onBackArrow = OpenGroupPickerAction(
            canEnterDaysFromChannelPicker,
            selectedChannel,
            channel,
            userInChannelPickerState,
            showChannelPickerState,
            showGroupPickerState,
            focusedPaneState,
            selectedDayIndexState,
            focusedDayIndexState,
            dayFocusRequester,
            replayGroups,
            onChooseAnotherGroup,
            selectedGroupIndex,
            focusedReplayGroupIndexState,
            groupFocusRequester
        ),
        onClickCard = SelectChannelAction(
            index,
            selectedChannel,
            channel,
            onSelectChannel,
            this,
            userInChannelPickerState,
            focusedChannelIndexState,
            showChannelPickerState,
            showGroupPickerState,
            focusedPaneState,
            selectedDayIndexState,
            focusedDayIndexState,
            dayFocusRequester
        )
    )
    Spacer(modifier = Modifier.height(5.dp))
}
