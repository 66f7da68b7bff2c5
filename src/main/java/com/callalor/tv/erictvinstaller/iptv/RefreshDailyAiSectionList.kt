/*
 * Rebuilds the AI selection section and adds favorite badges to it. It puts the section back where
 * the old one sat in the home list, or first if there was none, and then applies the
 * cached-section filter.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

internal suspend fun refreshDailyAiSectionList(
    prefs: SharedPreferences,
    catalogDao: IptvDao,
    currentSections: List<HomeSection>,
    profileId: String,
    favoritesEntities: List<FavoriteEntity>,
    playbackEntities: List<PlaybackEntity>,
): List<HomeSection> {
    val aiRaw = HomeAiSelectionSection.buildSection(prefs, catalogDao)
    val aiDecorated = aiRaw?.let { section ->
        HomeEngine.decorateMediaFavoriteBadges(
            prefs,
            profileId,
            favoritesEntities,
            playbackEntities,
            listOf(section),
        ).firstOrNull()
    }
    // This index is taken before filtering and is -1 when there is no such section. Every old
    // ai_selection entry is dropped, so a null rebuild simply removes it.
    val favIdx = currentSections.indexOfFirst { it.key == "ai_selection" }
    val mergedCore = currentSections.filter { it.key != "ai_selection" }.toMutableList()
    if (aiDecorated != null) {
        val insertAt = if (favIdx >= 0) {
            // Example: [a, ai_selection, b] gives favIdx 1 and mergedCore [a, b], so the new
            // section lands between a and b.
            favIdx.coerceAtMost(mergedCore.size)
        } else {
            0
        }
        mergedCore.add(insertAt, aiDecorated)
    }
    return HomeAiSelectionSection.filterCachedSections(prefs, mergedCore)
}
