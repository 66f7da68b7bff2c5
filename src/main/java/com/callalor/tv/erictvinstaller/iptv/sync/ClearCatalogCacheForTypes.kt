/*
 * Clears cached catalog data for just the VOD and SERIES types passed, each type once, first in
 * the database and then in the details request cache; if no such type is left, nothing happens.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamDetailsRequestCache

internal suspend fun clearCatalogCacheForTypes(
    repository: XtreamRepository,
    types: Array<out ContentType>
) {
    val targetedTypes = types
        .filter { it == ContentType.VOD || it == ContentType.SERIES }
        .distinct()
    if (targetedTypes.isEmpty()) return

    repository.room.clearCatalogCacheForTypes(targetedTypes)
    targetedTypes.forEach { type ->
        XtreamDetailsRequestCache.clearForType(type)
    }
}
