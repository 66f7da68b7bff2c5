/*
 * Refreshes one category. It reloads and saves the full category list of its type, then fetches,
 * merges and stamps that category's streams, rebuilds the search index and clears the details
 * request cache; the first error is returned and stops the remaining steps.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamApi
import com.callalor.tv.erictvinstaller.iptv.XtreamDetailsRequestCache

internal suspend fun XtreamRepository.refreshCategory(
    api: XtreamApi,
    type: ContentType,
    categoryId: Int
): String? {
    val (catError, categories) = api.getCategories(type)
    if (catError != null) return catError
    room.saveCategories(type, categories)
    val (streamError, streams) = api.getStreams(type, categoryId)
    if (streamError != null) return streamError
    room.mergeCategoryStreams(type, categoryId, streams)
    stampCategorySync(type, categoryId)
    room.refreshStreamSearchFts(type)
    XtreamDetailsRequestCache.clearForType(type)
    return null
}
