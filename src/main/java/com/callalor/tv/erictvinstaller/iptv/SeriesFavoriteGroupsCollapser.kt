/*
 * Collapses the series favorite groups section once the ordered custom group names become empty,
 * so it cannot stay expanded with nothing inside.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun seriesFavoriteGroupsCollapser(
    seriesCustomGroupNamesOrdered: List<String>,
    seriesFavoriteGroupsExpanded: MutableState<Boolean>
) {
    LaunchedEffect(seriesCustomGroupNamesOrdered) {
        // Only ever collapses: a non-empty list leaves the current expanded value untouched.
        if (seriesCustomGroupNamesOrdered.isEmpty()) seriesFavoriteGroupsExpanded.value = false
    }
}
