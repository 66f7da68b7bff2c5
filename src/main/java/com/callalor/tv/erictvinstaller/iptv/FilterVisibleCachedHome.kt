/*
 * Filters cached home sections without merging anything. It applies the parental filter first,
 * skipping groups from unlocked categories, then runs the visibility filter on the parental
 * output.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Filtre des sections en cache :
 * - Applique le parental puis l'invisible sur `cachedHome`.
 */
internal suspend fun filterVisibleCachedHome(
    state: ContentVisibilityState,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    catalogDao: IptvDao,
    cachedHome: List<HomeSection>,
    unlockedParentalCategories: Set<String>,
): List<HomeSection> {
    // Unlocked categories are turned into group ids that the parental filter is told to ignore.
    val ignoredGroups = ignoredHomeParentalGroupIdsByType(unlockedParentalCategories)
    val parentalFiltered = ParentalContentFilter.filterHomeSections(
        prefs,
        activeUserProfileId,
        catalogDao,
        cachedHome,
        ignoredGroups
    )
    return ContentVisibilityFilter.filterHomeSections(state, parentalFiltered)
}
