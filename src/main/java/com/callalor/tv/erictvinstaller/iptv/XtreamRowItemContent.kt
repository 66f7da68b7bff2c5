/*
 * Renders one row of a lazy stream list from values captured at construction. For each index it
 * casts the item to XtreamRowUiModel and builds a display row that carries the now/next EPG data.
 * It then hands that row and a remembered hover handler to XtreamStreamListRow. The handler goes
 * through streamRowHoverHandler, which receives the deferred hover job and the last key-down
 * state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.Job

internal class XtreamRowItemContent(
    private val items: List<Any>,
    private val useSingleScrollMotor: Boolean,
    private val epgCache: EpgNowNextCache,
    private val epgNowMs: Long,
    private val isRadioBrowserForRows: Boolean,
    private val selectedStreamId: Int?,
    private val selectedStreamExists: Boolean,
    private val streamFocusRequester: FocusRequester,
    private val itemFocusRequesters: Array<FocusRequester>,
    private val showCategories: Boolean,
    private val rowAnimationsEnabledState: androidx.compose.runtime.State<Boolean>,
    private val title: String,
    private val streams: List<XtreamStream>,
    private val streamListState: androidx.compose.foundation.lazy.LazyListState,
    private val latestOnHoverState: androidx.compose.runtime.State<((XtreamStream) -> Unit)?>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val onStreamRight: (XtreamStream) -> Unit,
    private val onStreamLongPress: (XtreamStream) -> Unit,
    private val onPlay: (XtreamStream) -> Unit,
    private val focusedItemIndexState: MutableState<Int>,
    private val epgInlineVersionState: MutableState<Int>,
    private val deferredHoverJobState: MutableState<Job?>,
    private val lastKeyDownMsState: MutableState<Long>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        
        val item = items[index] as XtreamRowUiModel
        // derivedStateOf makes the row recompose only when the predicate's result changes, not on
        // every change of focusedItemIndexState. It is rebuilt when the mode or the index changes.
        val rowFocused = remember(useSingleScrollMotor, index) { derivedStateOf { rowFocusedPredicate(useSingleScrollMotor, index, focusedItemIndexState) } }
        // Reading the version here means that incrementing epgInlineVersionState recomposes the
        // row. As a remember key, it also rebuilds the display row.
        val epgVersion = epgInlineVersionState.value
        val displayRow = remember(item, epgCache, epgVersion, epgNowMs, isRadioBrowserForRows) { buildXtreamRenderRow(item, epgCache, epgNowMs, isRadioBrowserForRows) }
        // getOrNull returns null for an index past the end of the requester array instead of
        // throwing.
        val itemFocusRequester = itemFocusRequesters.getOrNull(index)
        // When useSingleScrollMotor is set, the row gets the derived focus flag. Otherwise it gets
        // null in that slot, and the inverted mode flag in the slot before it.
        XtreamStreamListRow(
            index,
            displayRow,
            selectedStreamId,
            selectedStreamExists,
            streamFocusRequester,
            itemFocusRequester,
            !showCategories,
            useSingleScrollMotor,
            rowAnimationsEnabledState.value,
            false,
            false,
            !useSingleScrollMotor,
            if (useSingleScrollMotor) rowFocused.value else null,
            remember(title, streams, streamListState, selectedStreamId, index, useSingleScrollMotor, latestOnHoverState, coroutineScope) {
                { channel: XtreamStream ->
                val stream = channel
                // The handler is built again on each hover call, so it reads focusedItemIndexState
                // and the other mutable states at that moment. Those states are not remember keys.
                streamRowHoverHandler(title, streams, streamListState, selectedStreamId, index, useSingleScrollMotor, focusedItemIndexState, coroutineScope, latestOnHoverState, deferredHoverJobState, lastKeyDownMsState).invoke(stream)
                }
            },
            onStreamRight,
            onStreamLongPress,
            onPlay
        )
    }
}
