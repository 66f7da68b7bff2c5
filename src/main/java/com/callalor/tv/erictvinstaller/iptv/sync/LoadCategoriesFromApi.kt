/*
 * Returns the database categories when any exist. Otherwise it fetches them from the API and saves
 * only a non-empty, error-free result, returning the API's error and list as they came.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamApi
import com.callalor.tv.erictvinstaller.iptv.XtreamCategory

internal suspend fun XtreamRepository.loadCategoriesFromApi(
    type: ContentType,
    api: XtreamApi
): Pair<String?, List<XtreamCategory>> {
    val cached = room.dao().getCategories(type.name).map { XtreamCategory(it.id, it.name, type) }
    if (cached.isNotEmpty()) return null to cached
    val (error, fresh) = api.getCategories(type)
    if (error == null && fresh.isNotEmpty()) {
        room.saveCategories(type, fresh)
    }
    return error to fresh
}
