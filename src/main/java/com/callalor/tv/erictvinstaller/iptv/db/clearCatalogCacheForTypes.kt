/*
 * Deletes the stored streams, categories and platform analyses for each given type, then clears
 * the optional stream search FTS data for those same type names.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import com.callalor.tv.erictvinstaller.iptv.ContentType

internal suspend fun clearCatalogCacheForTypes(
    uniqueTypes: List<ContentType>,
    repository: XtreamRoomRepository
)
{

        for (type in uniqueTypes) {
            repository.dao.deleteStreamsForType(type.name)
            repository.dao.deleteCategoriesForType(type.name)
            repository.dao.deletePlatformAnalyses(type.name)
        }

        clearOptionalStreamSearchFtsForTypes(repository.db.openHelper.writableDatabase, uniqueTypes.map { it.name })
    }
