package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal fun categorySortClampSelection(
    groups: List<XtreamCategory>,
    selectedIndex: MutableState<Int>,
) {
    // Clamps the selection to the groups range, e.g. 7 with 3 groups becomes 2; an empty list
    // gives lastIndex -1, lifted to 0, so the selection resets to 0.
    selectedIndex.value = selectedIndex.value.coerceIn(0, groups.lastIndex.coerceAtLeast(0))
}
