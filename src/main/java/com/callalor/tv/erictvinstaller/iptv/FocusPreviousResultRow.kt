/*
 * Moves focus to the result row above the current one while keeping the same item column. Invoking
 * it forwards every captured value to focusResultRow with groupIndex lowered by one, and returns
 * that call's Boolean. As a () -> Boolean, it can be passed wherever a no-argument callback
 * returning Boolean is expected.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the current row and item position together with all the focus state it forwards, and keeps
 * them fixed for the life of the instance.
 */
private class FocusPreviousResultRow(
    private val groupIndex: Int,
    private val itemIndex: Int,
    private val visibleResultTypes: List<String>,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val focusScope: CoroutineScope,
    private val epgReplayKey: String,
    private val epgNowKey: String,
    private val epgFutureKey: String,
    private val grouped: Map<String, List<StreamEntity>>,
    private val programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    private val resultsListState: LazyListState,
    private val resultRowListStates: Map<String, LazyListState>,
    private val resultItemFocusRequesters: MutableMap<String, MutableMap<Int, FocusRequester>>,
) : () -> Boolean {
    /**
     * Only groupIndex changes, so from group 2, item 4 the request targets group 1, item 4. From
     * group 0 it passes -1 to focusResultRow.
     */
    override fun invoke(): Boolean = focusResultRow(
        groupIndex = groupIndex - 1,
        itemIndex = itemIndex,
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
    )
}
