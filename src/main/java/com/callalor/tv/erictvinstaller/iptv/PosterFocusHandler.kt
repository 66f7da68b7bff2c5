/*
 * Records the captured itemIndex under type in the shared map when a poster gains focus. The
 * PosterEntry argument is ignored.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class PosterFocusHandler(
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val type: String,
    private val itemIndex: Int,
    private val onResultFocusChanged: ((String, Int) -> Unit)?,
) : (PosterEntry) -> Unit {
    override fun invoke(entry: PosterEntry) {
        resultFocusedIndexByType[type] = itemIndex
        // Runs after the map write, so a listener already sees the new index.
        onResultFocusChanged?.invoke(type, itemIndex)
    }
}
