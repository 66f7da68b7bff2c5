/*
 * Builds a VOD count for every PLATFORM_SPECS key. The visibility-filtered DAO query runs only for
 * platforms whose raw count is positive.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/** Comptages VOD par plateforme, honorant la visibilité du contenu. */
internal suspend fun vodCountsPerPlatform(
    platformState: AppRootPlatformState,
    catalogDao: IptvDao,
    vodVisibilityState: ContentVisibilityState,
): Map<String, Int> = PLATFORM_SPECS.associate { spec ->
    val rawCount = platformState.vodCounts[spec.key] ?: 0
    // A missing or non-positive raw count maps to 0 without any DAO query.
    spec.key to if (rawCount <= 0) 0 else ContentVisibilityFilter.visiblePlatformCount(
        catalogDao,
        ContentType.VOD,
        spec.key,
        vodVisibilityState,
    )
}
