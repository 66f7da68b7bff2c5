/*
 * Row action that, when invoked, sets the shared selected index to the row index it was built
 * with.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState

private class SelectRowAction(private val index: Int, private val selectedIndex: MutableIntState) : () -> Unit {
    override fun invoke() {
        selectedIndex.intValue = index
    }
}
