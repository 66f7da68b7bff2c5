/*
 * Collapses the series platform groups whenever platforms are disabled or no platform is selected,
 * and checks again each time either value changes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun seriesPlatformGroupsCollapser(
    platformState: AppRootPlatformState,
    seriesPlatformGroupsExpanded: MutableState<Boolean>
) {
    LaunchedEffect(platformState.seriesPlatformsEnabled, platformState.seriesSelectedPlatforms) {
        // Never expands: for example, enabled with one selected platform leaves the current value
        // as it is.
        if (!platformState.seriesPlatformsEnabled || platformState.seriesSelectedPlatforms.isEmpty()) seriesPlatformGroupsExpanded.value = false
    }
}
