/*
 * Picks the update timestamp for a synced stream row. The stored stamp is kept only when an
 * existing active row matches the fresh server stream; otherwise the caller's time is used.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import com.callalor.tv.erictvinstaller.iptv.XtreamStream

fun streamContentUnchanged(
    previous: StreamEntity?,
    fresh: XtreamStream,
    categoryId: Int?,
    sortOrder: Int
): Boolean {
    // A null or inactive previous row always counts as changed, so a reactivated stream gets a new
    // stamp.
    return previous != null &&
        previous.isActive &&
        previous.categoryId == categoryId &&
        previous.name == fresh.name &&
        previous.icon == fresh.icon &&
        previous.epgChannelId == fresh.epgChannelId &&
        previous.containerExtension == fresh.containerExtension &&
        previous.streamType == fresh.streamType &&
        previous.hasCatchup == fresh.hasCatchup &&
        previous.catchupDays == fresh.catchupDays &&
        previous.sortOrder == sortOrder &&
        previous.year == fresh.year &&
        previous.plot == fresh.plot &&
        previous.rating == fresh.rating &&
        previous.genre == fresh.genre &&
        previous.tmdbId == fresh.tmdbId &&
        previous.serverModifiedAtMs == fresh.serverModifiedAtMs
}

/** Keeps the previous updatedAtMs when the stream content is unchanged, otherwise returns [now]. */
fun streamSyncStamp(
    previous: StreamEntity?,
    fresh: XtreamStream,
    categoryId: Int?,
    sortOrder: Int,
    now: Long
): Long {
    return if (streamContentUnchanged(previous, fresh, categoryId, sortOrder)) {
        // previous cannot be null here, because the check above returns false for null.
        previous!!.updatedAtMs
    } else {
        now
    }
}
