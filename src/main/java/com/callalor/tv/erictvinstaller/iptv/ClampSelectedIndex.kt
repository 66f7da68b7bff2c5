/*
 * Keeps the selected row index inside the bounds of the rows list.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState

private fun clampSelectedIndex(rows: List<HomeLayoutRow>, selectedIndex: MutableIntState) {
    // An empty list has a lastIndex of -1, which is raised to 0, so the index becomes 0; with 3
    // rows, index 5 becomes 2.
    val newSelectedIndex = selectedIndex.intValue.coerceIn(0, rows.lastIndex.coerceAtLeast(0))
    selectedIndex.intValue = newSelectedIndex
}
