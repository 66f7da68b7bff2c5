/*
 * Records which item in a result row has focus and passes that on to the optional listener.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class ResultFocusAction(
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val type: String,
    private val itemIndex: Int,
    private val onResultFocusChanged: ((String, Int) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // The map is written first, so the per-type focus index is already stored when the
        // callback runs.
        resultFocusedIndexByType[type] = itemIndex
        onResultFocusChanged?.invoke(type, itemIndex)
    }
}
