/*
 * Returns focus to a remembered item in a search result row once that row's type is among the
 * visible results. The shared restoreFocusDone flag keeps it to one run until the flag is reset,
 * and it also tells focusVoiceAfterDelay whether its fallback is still needed.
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
 * Si [pendingRestoreType] figure parmi les résultats visibles, attend 120 ms puis redonne le focus
 * à l'élément [restoreFocusIndex] de cette ligne.
 * [restoreFocusDone] empêche qu’il ne soit ré-exécuté.
 */
internal suspend fun restoreResultFocusAfterDelay(
    pendingRestoreType: String?,
    visibleResultTypes: List<String>,
    restoreFocusIndex: Int,
    restoreFocusDone: MutableState<Boolean>,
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
    // focusVoiceAfterDelay may already have claimed the restore through this same flag.
    if (restoreFocusDone.value) return
    val rt = pendingRestoreType ?: return
    // A type that is not visible (indexOf gives -1) leaves the flag unset, so a later call with
    // updated results can still restore.
    val rtIndex = visibleResultTypes.indexOf(rt)
    if (rtIndex < 0) return
    // The flag is set before the delay so that focusVoiceAfterDelay, which checks it after its 900
    // ms wait, does not move focus a second time.
    restoreFocusDone.value = true
    delay(120L)
    focusResultRow(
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
        rtIndex,
        restoreFocusIndex
    )
}
