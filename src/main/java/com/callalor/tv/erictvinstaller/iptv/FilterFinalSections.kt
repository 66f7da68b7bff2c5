/*
 * Builds the final home sections from the fast and slow lists. It merges them first, then applies
 * the parental filter with unlocked categories ignored, then applies the visibility filter to what
 * is left.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Fusion finale (rapide + lente) :
 * - Applique le filtre parental.
 * - Puis applique l'invisibilité.
 */
internal suspend fun filterFinalSections(
    state: ContentVisibilityState,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    catalogDao: IptvDao,
    fast: List<HomeSection>,
    slow: List<HomeSection>,
    unlockedParentalCategories: Set<String>,
): List<HomeSection> {
    // Merging comes before filtering so both lists go through the same filters.
    val merged = mergeHomeSections(
        fast,
        slow
    )
    val ignoredGroups = ignoredHomeParentalGroupIdsByType(unlockedParentalCategories)
    val parentalFiltered = ParentalContentFilter.filterHomeSections(
        prefs,
        activeUserProfileId,
        catalogDao,
        merged,
        ignoredGroups
    )
    return ContentVisibilityFilter.filterHomeSections(state, parentalFiltered)
}
