/*
 * Loads a category's streams by content type. Live and radio are primed and then read from the
 * database, and VOD and series use the API-backed loader under the catalog write lock. Any other
 * type fetches, merges and stamps the category before the final database read.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType

internal suspend fun XtreamRepository.loadStreamsForCategory(
    type: ContentType,
    categoryId: Int
): Pair<String?, List<XtreamRepository.CachedStream>> {
    val api = buildApiFromPrefs() ?: return "Abonnement non configure" to emptyList()

    if (type == ContentType.LIVE || type == ContentType.RADIO) {
        val primeError = primeLiveAndRadio(api)
        if (primeError != null) return primeError to emptyList()
    } else if (type == ContentType.VOD || type == ContentType.SERIES) {
        return withCatalogWriteLock(type) {
            loadStreamsFromApi(type, categoryId, api)
        }
    } else {
        val (error, fresh) = api.getStreams(type, categoryId)
        if (error != null || fresh.isEmpty()) {
            // An empty fetch with no error still fails, with a fixed message.
            return (error ?: "Aucun élément") to emptyList()
        }
        room.mergeCategoryStreams(type, categoryId, fresh)
        stampCategorySync(type, categoryId)
        room.refreshStreamSearchFtsIfEmpty(type)
    }
    val refreshed = room.dao().getStreamsByCategoryAll(type.name, categoryId).map { it.toCached(type) }
    return null to refreshed
}
