/*
 * Records the focused item index for one result row, keyed by its type, and then tells the
 * optional listener the same pair.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SearchResultFocusAction(
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val type: String,
    private val itemIndex: Int,
    private val onResultFocusChanged: ((String, Int) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // Writing to the snapshot map lets Compose readers recompose; a later focus in the same
        // row overwrites the earlier index.
        resultFocusedIndexByType[type] = itemIndex
        onResultFocusChanged?.invoke(type, itemIndex)
    }
}
