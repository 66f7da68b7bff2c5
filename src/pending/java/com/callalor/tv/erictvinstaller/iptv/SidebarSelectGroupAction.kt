/*
 * Selects one sidebar group when invoked as a click action. A set long-press suppression flag
 * swallows exactly one invocation and clears itself. Otherwise focus targeting is prepared when
 * first-entry focus is forced, and onSelectGroup receives idx.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class SidebarSelectGroupAction(
    private val forceFirstEntryFocusOnGroupSelect: Boolean,
    private val restoreFocusNonce: Int,
    private val idx: Int,
    private val onSelectGroup: (Int) -> Unit,
    private val catSuppressClickAfterLongPress: MutableState<Boolean>,
    private val restoreNonceSuppressedByGroupSelect: MutableIntState,
    private val groupStableKeys: List<String>,
    private val groups: List<String>,
    private val pendingGridFocusTargetGroupKey: MutableState<String?>,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val entryFocusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Clearing the flag here means the next click after a long press selects normally.
        if (catSuppressClickAfterLongPress.value) {
            catSuppressClickAfterLongPress.value = false
            return
        }
        // Unlike the key handler's selection, this path sets the pending grid target key only when
        // first-entry focus is forced.
        if (forceFirstEntryFocusOnGroupSelect) {
            restoreNonceSuppressedByGroupSelect.intValue = restoreFocusNonce
            pendingGridFocusTargetGroupKey.value = groupKeyFor(groupStableKeys, groups, idx)
            queueFirstPosterFocusRequest(scope, gridState, entryFocusRequester)
        }
        onSelectGroup(idx)
    }
}
