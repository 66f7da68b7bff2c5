/*
 * Routes keys for the AI mode button in the search header. Left goes to the voice button. Right
 * goes to the clear button when text is present, otherwise to the search field. Down leaves the
 * header through the shared guard, and Enter or Center toggles AI mode. Focus moves happen on
 * KeyDown and actions on KeyUp, but each matched key consumes both halves. aiModeActive, query and
 * searchHistory are the values captured at construction, while localQuery is read live.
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

internal class SearchAiModeButtonKeyHandler(
    private val rowScope: RowScope,
    private val voiceFocus: FocusRequester,
    private val localQuery: MutableState<String>,
    private val clearSearchFocus: FocusRequester,
    private val searchFieldFocus: FocusRequester,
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
    private val onAiModeChange: (Boolean) -> Unit,
    private val onAiSubmit: (String) -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Left has no condition, so it is always consumed here and never reaches default focus search,
     * even when voiceFocus cannot take focus.
     */
    override fun invoke(event: KeyEvent): Boolean = if (event.key == Key.DirectionLeft) {
        // Navigation horizontale SANS déclencher l'action du bouton.
        if (event.type == KeyEventType.KeyDown) runCatching { voiceFocus.requestFocus() }
        true
    } else if (event.key == Key.DirectionRight && localQuery.value.isNotBlank()) {
        // ClearSearch n'est atteignable que si la saisie n'est pas vide.
        if (event.type == KeyEventType.KeyDown) {
            runCatching { clearSearchFocus.requestFocus() }
        }
        true
    } else if (event.key == Key.DirectionRight) {
        // This branch is reached only with blank text, because the branch above takes non-blank
        // input. For example, a query of three spaces is blank and lands on the search field
        // instead of the clear button.
        if (event.type == KeyEventType.KeyDown) {
            // This catches any Throwable, including the exception requestFocus raises for a
            // detached requester, just as runCatching does in the other branches.
            try { searchFieldFocus.requestFocus() } catch (_: Throwable) {}
        }
        true
    } else if (event.key == Key.DirectionDown && canFocusDownFromSearchHeader(query, searchHistory, aiModeActive, visibleResultTypes)) {
        if (event.type == KeyEventType.KeyUp) {
            // The move runs on KeyUp with the same arguments the guard checked; when the guard
            // fails, Down returns false and is left to other handlers.
            focusDownFromSearchHeader(query, searchHistory, aiModeActive, resultFocusedIndexByType, visibleResultTypes, focusScope, historyListState, firstHistoryFocus, epgReplayKey, epgNowKey, epgFutureKey, grouped, programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters)
        }
        true
    } else if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
        if (event.type == KeyEventType.KeyUp) {
            // The toggle receives the aiModeActive value captured when this handler was created,
            // plus the live localQuery holder and the submit callback.
            toggleAiMode(
                aiModeActive = aiModeActive,
                onAiModeChange = onAiModeChange,
                localQuery = localQuery,
                onAiSubmit = onAiSubmit,
            )
        }
        true
    } else {
        // Up, Back and any other unmatched key return false so surrounding handlers still see
        // them.
        false
    }
}
