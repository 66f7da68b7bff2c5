/*
 * Builds the VOD sidebar count map, keyed by category name. Category -309 takes the size of the
 * resolveEfReco result. Names that match a custom group take that group's stored id count. All
 * other categories come from one batched visibility query, with a per-category query as fallback.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.CoroutineScope

/**
 * Calcul des compteurs sidebar VOD.
 */
internal suspend fun CoroutineScope.vodCategoryCounts(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    catalogDao: IptvDao,
    vodCategories: List<XtreamCategory>,
    vodVisibilityState: ContentVisibilityState,
    resolveEfRecoCallback: suspend (ContentType) -> List<XtreamStream>,
): Map<String, Int> {
    val customNames = MediaCustomGroupStore.getGroups(prefs, activeUserProfileId, ContentType.VOD)
        .mapTo(mutableSetOf()) { it.name }
    // Only categories outside custom groups go into the batched query, so custom-group ids never
    // reach the catalog query.
    val xtreamOnly = vodCategories.filter { it.name !in customNames }
    val grouped = ContentVisibilityFilter.visibleCategoryCounts(
        catalogDao = catalogDao,
        type = ContentType.VOD,
        categoryIds = xtreamOnly.map { it.id },
        state = vodVisibilityState,
    )
    return buildMap {
        vodCategories.forEach { cat ->
            put(
                cat.name,
                when {
                    // This check runs first, so -309 keeps its special count even if its name
                    // matches a custom group.
                    cat.id == -309 -> resolveEfReco(resolveEfRecoCallback, ContentType.VOD).size
                    cat.name in customNames -> MediaCustomGroupStore.getIdsForGroup(prefs, activeUserProfileId, ContentType.VOD, cat.name).size
                    else -> grouped[cat.id]
                        ?: ContentVisibilityFilter.visibleCategoryCount(catalogDao, ContentType.VOD, cat.id, vodVisibilityState)
                },
            )
        }
    }
}
