package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Down from the search header leads somewhere: the history under an empty query, else a result row. */
internal fun canFocusDownFromSearchHeader(query: String, searchHistory: List<String>, aiModeEnabled: Boolean, visibleTypes: List<String>): Boolean =
    (query.isBlank() && !aiModeEnabled && searchHistory.isNotEmpty()) || visibleTypes.isNotEmpty()

/** Moves down from the header: to the first history chip under an empty query outside AI mode, else to the first result row at its last focused item. */
internal fun focusDownFromSearchHeader(
    query: String,
    searchHistory: List<String>,
    aiModeEnabled: Boolean,
    resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    visibleResultTypes: List<String>,
    focusScope: CoroutineScope,
    historyListState: LazyListState,
    firstHistoryFocus: FocusRequester,
    epgReplayKey: String,
    epgNowKey: String,
    epgFutureKey: String,
    grouped: Map<String, List<StreamEntity>>,
    programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    resultsListState: LazyListState,
    resultRowListStates: Map<String, LazyListState>,
    resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
) {
    if (query.isBlank() && !aiModeEnabled && searchHistory.isNotEmpty()) {
        focusScope.launch {
            runCatching { historyListState.scrollToItem(0) }
            runCatching { firstHistoryFocus.requestFocus() }
        }
        return
    }
    val first = visibleResultTypes.firstOrNull() ?: return
    focusResultRow(
        visibleResultTypes, resultFocusedIndexByType, focusScope, epgReplayKey, epgNowKey, epgFutureKey, grouped,
        programResultsByBucket, resultsListState, resultRowListStates, resultItemFocusRequesters, 0, resultFocusedIndexByType[first] ?: 0,
    )
}

/**
 * Focuses item [itemIndex] (kept within the row) of result group [groupIndex]: a stream type of [grouped] or one of
 * the three programme buckets named by the EPG keys. False when there is no such group or it is empty.
 */
internal fun focusResultRow(
    visibleResultTypes: List<String>,
    resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    focusScope: CoroutineScope,
    epgReplayKey: String,
    epgNowKey: String,
    epgFutureKey: String,
    grouped: Map<String, List<StreamEntity>>,
    programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    resultsListState: LazyListState,
    resultRowListStates: Map<String, LazyListState>,
    resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
    groupIndex: Int,
    itemIndex: Int = 0,
): Boolean {
    val type = visibleResultTypes.getOrNull(groupIndex) ?: return false
    val count = when (type) {
        epgReplayKey -> programResultsByBucket[SearchProgramBucket.REPLAY]?.size
        epgNowKey -> programResultsByBucket[SearchProgramBucket.NOW]?.size
        epgFutureKey -> programResultsByBucket[SearchProgramBucket.FUTURE]?.size
        else -> grouped[type]?.size
    } ?: 0
    if (count == 0) return false
    val safeItemIndex = itemIndex.coerceIn(0, count - 1)
    resultFocusedIndexByType[type] = safeItemIndex
    focusScope.launch {
        focusResultRow(resultsListState, groupIndex, resultRowListStates, type, safeItemIndex, resultItemFocusRequesters)
    }
    return true
}

/** Puts the focus back on the search header (its voice button). */
internal fun focusSearchHeader(column: ColumnScope, voiceFocus: FocusRequester): Boolean =
    runCatching { voiceFocus.requestFocus() }.isSuccess

@JvmName("focusSearchHeaderOf")
internal fun ColumnScope.focusSearchHeader(voiceFocus: FocusRequester): Boolean = focusSearchHeader(this, voiceFocus)

/** The AI-mode button: switches the mode; switching it on with a typed query sends that query at once. */
internal fun toggleAiMode(aiModeActive: Boolean, onAiModeChange: (Boolean) -> Unit, localQuery: MutableState<String>, onAiSubmit: (String) -> Unit) {
    onAiModeChange(!aiModeActive)
    if (!aiModeActive && localQuery.value.isNotBlank()) onAiSubmit(localQuery.value)
}

/** Sends the AI question as typed; the AI search refuses an empty one. */
internal fun submitAiQuery(onAiSubmit: (String) -> Unit, query: String) = onAiSubmit(query.trim())

/** OK on the search field: opens the keyboard on it. */
internal fun onSearchInputButtonActivated(
    columnScope: ColumnScope,
    view: View,
    searchFieldFocus: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    showVoiceModeChoice: MutableState<Boolean>,
) {
    showVoiceModeChoice.value = false
    showSearchKeyboard(columnScope, view, searchFieldFocus, keyboardController, context)
}

/** Focuses the search field and shows the soft keyboard (the controller, else the input method manager). */
internal fun showSearchKeyboard(column: ColumnScope, view: View, searchFieldFocus: FocusRequester, keyboardController: SoftwareKeyboardController?, context: Context) {
    runCatching { searchFieldFocus.requestFocus() }
    if (keyboardController != null) keyboardController.show()
    else context.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}
