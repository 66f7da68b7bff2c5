/*
 * Routes remote and keyboard keys pressed in the search input. In AI mode, Enter submits the
 * current text and hides the soft keyboard. Right jumps to the clear button once something is
 * typed. Down leaves the header when the shared guard allows it. The class is itself a (KeyEvent)
 * -> Boolean, where true consumes the event and false lets it continue; aiModeActive and query are
 * fixed when it is built, while localQuery is read fresh at each event.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope

internal class AiQueryKeyHandler(
    private val aiModeActive: Boolean,
    private val keyboardController: SoftwareKeyboardController?,
    private val thisBox: BoxScope,
    private val localQuery: MutableState<String>,
    private val onAiSubmit: (String) -> Unit,
    private val clearSearchFocus: FocusRequester,
    private val query: String,
    private val searchHistory: List<String>,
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
) : (KeyEvent) -> Boolean {
    /**
     * Branches are tested in order, and a matched key returns true for both KeyDown and KeyUp, so
     * the half that does no work is swallowed as well. Outside AI mode Enter matches no branch and
     * returns false.
     */
    override fun invoke(event: KeyEvent): Boolean = if (aiModeActive && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
        if (event.type == KeyEventType.KeyUp) {
            // localQuery is read at release time, so text typed after this handler was built is
            // what gets submitted; hide() is skipped when no keyboard controller exists.
            submitAiQuery(onAiSubmit, localQuery.value)
            keyboardController?.hide()
        }
        true
    } else if (event.key == Key.DirectionRight && localQuery.value.isNotBlank()) {
        if (event.type == KeyEventType.KeyDown) {
            // requestFocus throws when its requester is not attached to a focus target;
            // runCatching drops that so the key is still consumed.
            runCatching { clearSearchFocus.requestFocus() }
        }
        true
    } else if (event.key == Key.DirectionDown && canFocusDownFromSearchHeader(query, searchHistory, aiModeActive, visibleResultTypes)) {
        // The move runs on KeyUp with the same query, history, mode and visible types the guard
        // just checked; when the guard is false, Down returns false.
        if (event.type == KeyEventType.KeyUp) {
            focusDownFromSearchHeader(query, searchHistory, aiModeActive, resultFocusedIndexByType, visibleResultTypes, focusScope, historyListState, firstHistoryFocus, epgReplayKey, epgNowKey, epgFutureKey, grouped, programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters)
        }
        true
    } else {
        false
    }
}
