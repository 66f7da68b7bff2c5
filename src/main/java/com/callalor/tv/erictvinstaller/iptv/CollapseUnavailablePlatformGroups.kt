/*
 * Forces the platform groups expanded flag to false whenever VOD platforms are disabled or none
 * are selected; otherwise the flag is left as it is.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun CollapseUnavailablePlatformGroups(
    platformState: AppRootPlatformState,
    vodPlatformGroupsExpanded: MutableState<Boolean>,
) {
    // Both values are keys, so changing either one restarts the check.
    LaunchedEffect(platformState.vodPlatformsEnabled, platformState.vodSelectedPlatforms) {
        if (!platformState.vodPlatformsEnabled || platformState.vodSelectedPlatforms.isEmpty()) {
            vodPlatformGroupsExpanded.value = false
        }
    }
}
