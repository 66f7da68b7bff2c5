/*
 * Serves a category's cached streams when at least one is active; otherwise it fetches from the
 * API, merges, stamps the category sync and rereads the database.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamApi

internal suspend fun XtreamRepository.loadStreamsFromApi(
    type: ContentType,
    categoryId: Int,
    api: XtreamApi
): Pair<String?, List<XtreamRepository.CachedStream>> {
    val cached = room.dao().getStreamsByCategoryAll(type.name, categoryId).map { it.toCached(type) }
    if (cached.any { it.isActive() }) return null to cached
    val (error, fresh) = api.getStreams(type, categoryId)
    if (error != null || fresh.isEmpty()) {
        // On an error or empty fetch, schedules a light refresh of just this category and returns
        // no streams with the error, which may be null.
        scheduleLightRefresh(type, 1, 1, categoryId = categoryId)
        return error to emptyList()
    }
    room.mergeCategoryStreams(type, categoryId, fresh)
    stampCategorySync(type, categoryId)
    room.refreshStreamSearchFtsIfEmpty(type)
    val refreshed = room.dao().getStreamsByCategoryAll(type.name, categoryId).map { it.toCached(type) }
    return null to refreshed
}
