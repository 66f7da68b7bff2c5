/*
 * Callback object that marks its row index as selected by writing it into shared state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class TvGlobalGuideSelectRowAction(
    private val index: Int,
    private val selectedIndexState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectedIndexState.value = index
    }
}
