/*
 * Converts a cached StreamEntity row into an XtreamStream for the given content type. Fields are
 * copied by name, except that the entity's sortOrder fills num and type is taken from the
 * parameter.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

fun appRootStreamEntityToXtream(type: ContentType, entity: StreamEntity): XtreamStream {
    return XtreamStream(
        id = entity.id,
        name = entity.name,
        icon = entity.icon,
        epgChannelId = entity.epgChannelId,
        containerExtension = entity.containerExtension,
        num = entity.sortOrder,
        streamType = entity.streamType,
        categoryId = entity.categoryId,
        hasCatchup = entity.hasCatchup,
        catchupDays = entity.catchupDays,
        serverAddedAtMs = entity.serverAddedAtMs,
        serverModifiedAtMs = entity.serverModifiedAtMs,
        updatedAtMs = entity.updatedAtMs,
        year = entity.year,
        plot = entity.plot,
        rating = entity.rating,
        genre = entity.genre,
        tmdbId = entity.tmdbId,
        type = type
    )
}
