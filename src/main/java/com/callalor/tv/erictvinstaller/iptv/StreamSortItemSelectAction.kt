/*
 * A no-argument callback that writes its fixed index into the shared selected-index state, so each
 * entry gets an action bound to its own position.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private class StreamSortItemSelectAction(
    private val index: Int,
    private val selectedIndexState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectedIndexState.value = index
    }
}
