/*
 * Clears the shared favorite-groups expanded flag whenever the custom group name list is empty; it
 * only ever sets the flag to false.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun CollapseEmptyFavoriteGroups(
    vodCustomGroupNamesOrdered: List<String>,
    vodFavoriteGroupsExpanded: MutableState<Boolean>,
) {
    // The check reruns each time a list that is not equal to the previous one arrives.
    LaunchedEffect(vodCustomGroupNamesOrdered) {
        if (vodCustomGroupNamesOrdered.isEmpty()) vodFavoriteGroupsExpanded.value = false
    }
}
