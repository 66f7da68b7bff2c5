/*
 * Handles vertical key presses for the result item at (groupIndex, itemIndex) in the search
 * results. Up goes to the row above, or from the first row to the header through
 * focusSearchHeader. Down goes to the row below through focusResultRow. The list states, focus
 * requesters and result maps are only passed on to focusResultRow, together with the target row
 * and the same item index. Left, right and other keys are not consumed.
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

/**
 * Moves focus between result rows on up/down keys; up from the first row returns to the search header.
 */
internal class SearchResultKeyHandler(
    private val groupIndex: Int,
    private val itemIndex: Int,
    private val visibleResultTypes: List<String>,
    private val column: ColumnScope,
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
    /**
     * Returning true consumes the event, so other key handlers and the default focus movement do
     * not act on it; false lets them run.
     */
    override fun invoke(event: KeyEvent) = when {
        event.key == Key.DirectionUp -> {
            // Up is consumed on both key-down and key-up, but only key-down moves focus, so the
            // matching key-up is swallowed without a second move.
            if (event.type == KeyEventType.KeyDown) {
                if (groupIndex == 0) {
                    focusSearchHeader(column, voiceFocus)
                } else {
                    // Targets the row above with the same itemIndex; for example, row 2, item 4
                    // asks for row 1, item 4.
                    focusResultRow(
                        visibleResultTypes = visibleResultTypes,
                        resultFocusedIndexByType = resultFocusedIndexByType,
                        focusScope = focusScope,
                        epgReplayKey = epgReplayKey,
                        epgNowKey = epgNowKey,
                        epgFutureKey = epgFutureKey,
                        grouped = grouped,
                        programResultsByBucket = programResultsByBucket,
                        resultsListState = resultsListState,
                        resultRowListStates = resultRowListStates,
                        resultItemFocusRequesters = resultItemFocusRequesters,
                        groupIndex = groupIndex - 1,
                        itemIndex = itemIndex
                    )
                }
            }
            true
        }

        // The bound check sends down on the last row to the else branch. With three visible types
        // (lastIndex 2), groupIndex 2 returns false and leaves the key to other handlers, while
        // groupIndex 1 moves to row 2.
        event.key == Key.DirectionDown && groupIndex < visibleResultTypes.lastIndex -> {
            if (event.type == KeyEventType.KeyDown) {
                focusResultRow(
                    visibleResultTypes = visibleResultTypes,
                    resultFocusedIndexByType = resultFocusedIndexByType,
                    focusScope = focusScope,
                    epgReplayKey = epgReplayKey,
                    epgNowKey = epgNowKey,
                    epgFutureKey = epgFutureKey,
                    grouped = grouped,
                    programResultsByBucket = programResultsByBucket,
                    resultsListState = resultsListState,
                    resultRowListStates = resultRowListStates,
                    resultItemFocusRequesters = resultItemFocusRequesters,
                    groupIndex = groupIndex + 1,
                    itemIndex = itemIndex
                )
            }
            // Key-up is consumed here too, as in the up branch, so only key-down ever moves focus.
            true
        }

        else -> false
    }
}
