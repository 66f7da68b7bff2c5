/*
 * Handles D-pad and confirm keys for the control that clears the search query. Left sends focus to
 * voiceFocus. Down hands focus to history or results through focusDownFromSearchHeader, but only
 * when canFocusDownFromSearchHeader allows it. A confirm key empties localQuery, calls
 * onClearQuery and refocuses voiceFocus. Each handled key is consumed on both key-down and key-up,
 * while its action runs on only one of the two.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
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
 * Query, history and result layout are constructor values, so the handler sees them as they were
 * when it was created; localQuery is the only state it writes.
 */
class SearchClearButtonKeyHandler(
    private val thisRow: RowScope,
    private val onClearQuery: () -> Unit,
    private val voiceFocus: FocusRequester,
    private val query: String,
    private val searchHistory: List<String>,
    private val aiModeActive: Boolean,
    private val visibleResultTypes: List<String>,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val focusScope: CoroutineScope,
    private val historyListState: LazyListState,
    private val firstHistoryFocus: FocusRequester,
    private val epgReplayKey: String,
    private val epgNowKey: String,
    private val epgFutureKey: String,
    private val grouped: Map<String, List<StreamEntity>>,
    private val programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    private val resultsListState: LazyListState,
    private val resultRowListStates: Map<String, LazyListState>,
    private val resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
    private val localQuery: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        val key = it.key
        when {
            // Left is consumed on both edges so no other handler moves focus, and the focus
            // request runs on key-down.
            key == Key.DirectionLeft -> {
                if (it.type == KeyEventType.KeyDown) {
                    // runCatching absorbs any exception from requestFocus, such as one from a
                    // requester not yet attached, so key handling does not crash.
                    runCatching { voiceFocus.requestFocus() }
                }
                return true
            }
            key == Key.DirectionDown -> {
                // When no downward target exists, this branch falls through to return false and
                // leaves Down to default focus handling.
                if (canFocusDownFromSearchHeader(
                        query = query,
                        searchHistory = searchHistory,
                        aiModeEnabled = aiModeActive,
                        visibleTypes = visibleResultTypes
                    )
                ) {
                    // The move runs on key-up; the key-down is still consumed by the return below,
                    // so nothing else acts on it first.
                    if (it.type == KeyEventType.KeyUp) {
                        focusDownFromSearchHeader(
                            query = query,
                            searchHistory = searchHistory,
                            aiModeEnabled = aiModeActive,
                            resultFocusedIndexByType = resultFocusedIndexByType,
                            visibleResultTypes = visibleResultTypes,
                            focusScope = focusScope,
                            historyListState = historyListState,
                            firstHistoryFocus = firstHistoryFocus,
                            epgReplayKey = epgReplayKey,
                            epgNowKey = epgNowKey,
                            epgFutureKey = epgFutureKey,
                            grouped = grouped,
                            programResultsByBucket = programResultsByBucket,
                            resultsListState = resultsListState,
                            resultRowListStates = resultRowListStates,
                            resultItemFocusRequesters = resultItemFocusRequesters
                        )
                    }
                    return true
                }
            }
            // Center, Enter and numeric-keypad Enter all confirm; the clear runs on key-up, but
            // key-down is consumed as well.
            key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter -> {
                if (it.type == KeyEventType.KeyUp) {
                    // Both the local field copy and the caller's query are reset, then focus moves
                    // to voiceFocus, guarded the same way as the Left branch.
                    localQuery.value = ""
                    onClearQuery()
                    runCatching { voiceFocus.requestFocus() }
                }
                return true
            }
            else -> {}
        }
        // Reached for unhandled keys and for Down with nowhere to go, so other handlers may
        // process them.
        return false
    }
}
