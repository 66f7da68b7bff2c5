package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamStream
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * Full-catalog call timeouts: 20 minutes for series and 25 for VOD. A single category call gets 3
 * minutes.
 */
private const val SERIES_FULL_CATALOG_CALL_TIMEOUT_MS = 20 * 60 * 1000L

private const val VOD_FULL_CATALOG_CALL_TIMEOUT_MS = 25 * 60 * 1000L

private const val CATEGORY_CATALOG_CALL_TIMEOUT_MS = 180_000L

private const val STARTUP_CATEGORY_MAX_ATTEMPTS = 3

const val PROGRAM_GUIDE_EPG_BUSY_ERROR = "Guide TV temporairement en attente de la mise a jour du catalogue."

private const val PROGRAM_GUIDE_HEAVY_LOCK_WAIT_MS = 5_000L


/**
 * Arguments are positional, so their order must match the XtreamStream constructor. The content
 * type comes from the caller.
 */
private fun StreamEntity.toCached(type: ContentType): XtreamRepository.CachedStream =
    XtreamRepository.CachedStream(
        XtreamStream(id, name, icon, epgChannelId, containerExtension, sortOrder, streamType, categoryId, hasCatchup, catchupDays, serverAddedAtMs, serverModifiedAtMs, updatedAtMs, year, plot, rating, genre, tmdbId, type),
        isActive,
    )
