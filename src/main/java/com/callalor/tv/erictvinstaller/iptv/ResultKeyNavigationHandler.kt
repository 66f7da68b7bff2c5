/*
 * Moves D-pad focus up and down between rows of search results. Up is always consumed. From the
 * first row (`groupIndex` 0) it goes to the search header through `focusSearchHeader`. From any
 * other row it calls `focusResultRow` with the row above and the same `itemIndex`, passing along
 * the shared focus map, list states, per-row list states and focus requesters. Down is handled
 * only when a row exists below. In that case it targets `groupIndex + 1`; on the last row it
 * returns false so the event passes on. Every other key returns false.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope

private class ResultKeyNavigationHandler(
    private val groupIndex: Int,
    private val itemIndex: Int,
    private val visibleResultTypes: List<String>,
    private val thisColumn: ColumnScope,
    private val voiceFocus: FocusRequester,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val focusScope: CoroutineScope,
    private val epgReplayKey: String,
    private val epgNowKey: String,
    private val epgFutureKey: String,
    private val grouped: Map<String, List<StreamEntity>>,
    private val programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    private val resultsListState: LazyListState,
    private val resultRowListStates: Map<String, LazyListState>,
    private val resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            event.key == Key.DirectionUp -> {
                // Up events that are not KeyDown are still consumed, so the release never reaches
                // another handler after focus has moved.
                if (event.type != KeyEventType.KeyDown) return true
                // Example: with the focus in row 2 at item 4, the call targets row 1 and keeps 4
                // as the item index.
                if (groupIndex == 0) focusSearchHeader(thisColumn, voiceFocus) else focusResultRow(visibleResultTypes, resultFocusedIndexByType, focusScope, epgReplayKey, epgNowKey, epgFutureKey, grouped, programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters, groupIndex - 1, itemIndex)
                true
            }
            // With three visible types, `lastIndex` is 2. Pressing Down in row 2 fails this check
            // and falls to `else`, returning false. Pressing Down in row 1 moves focus on KeyDown
            // and consumes the release as well.
            event.key == Key.DirectionDown && groupIndex < visibleResultTypes.lastIndex -> {
                if (event.type == KeyEventType.KeyDown) focusResultRow(visibleResultTypes, resultFocusedIndexByType, focusScope, epgReplayKey, epgNowKey, epgFutureKey, grouped, programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters, groupIndex + 1, itemIndex)
                true
            }
            else -> false
        }
    }
}
