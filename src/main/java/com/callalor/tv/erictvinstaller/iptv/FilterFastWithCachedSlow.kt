package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Sections rapides avec les sections lentes du cache :
 * - Fusionne les sections fast avec les sections slow du cache.
 * - Applique le filtre parental, puis le filtre de visibilité.
 */
internal suspend fun filterFastWithCachedSlow(
    state: ContentVisibilityState,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    catalogDao: IptvDao,
    fast: List<HomeSection>,
    cachedSlow: List<HomeSection>,
    unlockedParentalCategories: Set<String>,
): List<HomeSection> {
    // Merge before filtering so that cached slow sections get the same parental and visibility
    // filters as the fast ones.
    val merged = mergeHomeSections(
        fast,
        cachedSlow
    )
    val ignoredGroups = ignoredHomeParentalGroupIdsByType(unlockedParentalCategories)
    // Parental filtering runs first. The visibility filter then sees only what the parental filter
    // kept.
    val parentalFiltered = ParentalContentFilter.filterHomeSections(
        prefs,
        activeUserProfileId,
        catalogDao,
        merged,
        ignoredGroups
    )
    return ContentVisibilityFilter.filterHomeSections(state, parentalFiltered)
}
