/*
 * Stores its fixed idx into the shared selectedIndex state when invoked.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private class FavoritesSelectAction(
    private val idx: Int,
    private val selectedIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectedIndex.value = idx
    }
}
