package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Scrolls the poster grid to the pending row start, offset by the settled row inset, then clears it.
 */
internal suspend fun pendingSnapRowEffect(
    entries: List<PosterEntry>,
    gridSettledRowTopInsetPx: Int,
    gridState: LazyGridState,
    pendingSnapRowStart: MutableState<Int?>,
) {
    val pendingRowStart = pendingSnapRowStart.value ?: return
    if (entries.isEmpty()) {
        pendingSnapRowStart.value = null
        return
    }
    // The clamp lets a stale row start past a shrunk list land on the last entry.
    val targetIndex = pendingRowStart.coerceIn(0, entries.lastIndex)
    delay(16L)
    // Row 0 snaps flush to the top, and later rows scroll back by the settled inset.
    val snapOffsetPx = if (targetIndex > 0) -gridSettledRowTopInsetPx else 0
    gridState.scrollToItem(targetIndex, snapOffsetPx)
    pendingSnapRowStart.value = null
}
