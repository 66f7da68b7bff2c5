/*
 * Moves focus to the voice control or to the results once the search panel opens. A pending
 * restore gets the longer wait, which gives restoreResultFocusAfterDelay time to claim the shared
 * restoreFocusDone flag. Only if it has not done so does this function take over and focus the
 * first visible result row.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Sans restauration en attente : après 120 ms, focus sur [voiceFocus].
 * Avec restauration en attente : après 900 ms, si elle n'a pas encore eu lieu, focus sur la première
 * ligne de résultats, sinon sur [voiceFocus].
 */
internal suspend fun focusVoiceAfterDelay(
    pendingRestoreType: String?,
    voiceFocus: FocusRequester,
    restoreFocusDone: MutableState<Boolean>,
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
    resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>
) {
    val hadRestore = pendingRestoreType != null
    if (hadRestore) {
        delay(900L)
        // If the restore already ran, focus stays wherever it put it.
        if (!restoreFocusDone.value) {
            restoreFocusDone.value = true
            // Row index 0 is the first entry of visibleResultTypes, and no item index is passed
            // here.
            val focused = focusResultRow(
                visibleResultTypes,
                resultFocusedIndexByType,
                focusScope,
                epgReplayKey,
                epgNowKey,
                epgFutureKey,
                grouped,
                programResultsByBucket,
                resultsListState,
                resultRowListStates,
                resultItemFocusRequesters,
                0
            )
            // A false result means no row took focus, so the voice control gets it instead.
            if (!focused) {
                // runCatching swallows any exception from requestFocus, such as when the requester
                // is not yet attached.
                runCatching { voiceFocus.requestFocus() }
            }
        }
    } else {
        // With no restore pending, a short wait is enough before focusing the voice control.
        delay(120L)
        runCatching { voiceFocus.requestFocus() }
    }
}
