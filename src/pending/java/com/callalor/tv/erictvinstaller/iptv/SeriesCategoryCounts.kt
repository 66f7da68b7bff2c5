/*
 * Maps each series category name to an item count, picking the counting source per category. The
 * special ids use memoized or callback-resolved stream lists, and custom groups use the
 * per-profile group store. Plain categories share one batched visibility query, with a
 * per-category query as fallback.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

suspend fun seriesCategoryCounts(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    catalogDao: IptvDao,
    seriesCategories: List<XtreamCategory>,
    seriesVisibilityState: ContentVisibilityState,
    seriesSpecialStreamsMemo: AppRootSeriesSpecialStreamsMemo,
    resolveNewStreamsCallback: suspend (ContentType) -> List<XtreamStream>,
    resolveRecentSeriesUpdatesCallback: suspend () -> List<XtreamStream>,
    resolveEfRecoCallback: suspend (ContentType) -> List<XtreamStream>
): Map<String, Int> {
    val groups = MediaCustomGroupStore.getGroups(prefs, activeUserProfileId, ContentType.SERIES)
    // Groups are matched by category name, so a plain category sharing a group's name is counted
    // as that group.
    val groupNames = groups.map { it.name }.toSet()
    // Special categories (-401, -408, -409) and custom groups are counted separately below
    val plainCategoryIds = seriesCategories
        .filter {
            it.id != -401 &&
                it.id != -408 &&
                it.id != -409 &&
                it.name !in groupNames
        }
        .map { it.id }
    // Ids absent from this result fall back to a single-category count in the else branch.
    val visibleCounts = ContentVisibilityFilter.visibleCategoryCounts(
        dao = catalogDao,
        type = ContentType.SERIES,
        categoryIds = plainCategoryIds,
        visibilityState = seriesVisibilityState
    )
    // For a repeated category name, associate keeps the later category's count.
    return seriesCategories.associate { category ->
        val count = when {
            category.id == -401 -> {
                seriesSpecialStreamsMemo.newStreams { resolveNewStreamsCallback(ContentType.SERIES) }.size
            }
            category.id == -408 -> {
                seriesSpecialStreamsMemo.recentUpdates { resolveRecentSeriesUpdatesCallback() }.size
            }
            // Unlike -401 and -408, this list is not routed through seriesSpecialStreamsMemo.
            category.id == -409 -> resolveEfReco(resolveEfRecoCallback, ContentType.SERIES).size
            category.name in groupNames -> {
                // Stored ids are counted as they are, without applying the visibility state.
                MediaCustomGroupStore.getIdsForGroup(
                    prefs,
                    activeUserProfileId,
                    ContentType.SERIES,
                    category.name
                ).size
            }
            else -> visibleCounts[category.id] ?: ContentVisibilityFilter.visibleCategoryCount(
                dao = catalogDao,
                type = ContentType.SERIES,
                categoryId = category.id,
                visibilityState = seriesVisibilityState
            )
        }
        category.name to count
    }
}
