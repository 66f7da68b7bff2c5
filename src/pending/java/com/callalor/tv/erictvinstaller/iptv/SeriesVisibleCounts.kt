/*
 * Maps each platform key in PLATFORM_SPECS to how many of its series pass the given visibility
 * state.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun seriesVisibleCounts(
    platformState: AppRootPlatformState,
    catalogDao: IptvDao,
    seriesVisibilityState: ContentVisibilityState,
): Map<String, Int> = buildMap {
    for (spec in PLATFORM_SPECS) {
        val total = platformState.seriesCounts[spec.key] ?: 0
        // A missing or non-positive total gives 0 without querying the DAO; for example, a total
        // of 5 asks the filter for its visible count.
        val visible = if (total <= 0) {
            0
        } else {
            ContentVisibilityFilter.visiblePlatformCount(
                catalogDao,
                ContentType.SERIES,
                spec.key,
                seriesVisibilityState,
            )
        }
        put(spec.key, visible)
    }
}
