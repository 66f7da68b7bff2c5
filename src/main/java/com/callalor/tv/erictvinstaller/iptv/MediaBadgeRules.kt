/*
 * Decides whether a series shows a "recently updated" dot from its server added and modified
 * timestamps and the last modification the user acknowledged; null or non-positive timestamps
 * count as absent. The full check applies a 15-day update window, drops series added in the last 7
 * days unless the category override is set, and then hides acknowledged updates, while the cached
 * variant rechecks a stored visibility flag against the same window and acknowledgement.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * 7 days in milliseconds, 604,800,000; a series added within this window counts as new, which
 * suppresses the update dot.
 */
private const val MEDIA_NEW_WINDOW_MS = 7L * 24L * 60L * 60L * 1000L
internal const val SERIES_RECENT_UPDATE_WINDOW_MS = 15L * 24L * 60L * 60L * 1000L

/**
 * Série « modifiée récemment » sans « ajoutée récemment ».
 */
internal fun shouldShowSeriesRecentUpdateDot(
    serverAddedAtMs: Long?,
    serverModifiedAtMs: Long?,
    nowMs: Long = System.currentTimeMillis(),
): Boolean {
    val modifiedAt = serverModifiedAtMs?.takeIf { ms -> ms > 0L } ?: return false
    // With nowMs at day 20, a modification on day 4 falls before the day-5 cutoff and gives false.
    if (modifiedAt < nowMs - SERIES_RECENT_UPDATE_WINDOW_MS) return false
    val addedAt = serverAddedAtMs?.takeIf { ms -> ms > 0L }
    // A missing added date never blocks the dot; only a recent one does.
    if (addedAt != null && addedAt >= nowMs - MEDIA_NEW_WINDOW_MS) return false
    return true
}

/** Mise à jour serveur déjà consultée (ack >= dernière modification). */
internal fun isSeriesUpdateAcknowledged(
    serverModifiedAtMs: Long?,
    acknowledgedModifiedAtMs: Long?,
): Boolean {
    val modifiedAt = serverModifiedAtMs?.takeIf { ms -> ms > 0L } ?: return false
    val acknowledgedAt = acknowledgedModifiedAtMs?.takeIf { ms -> ms > 0L } ?: return false
    // Equal timestamps count as acknowledged.
    return acknowledgedAt >= modifiedAt
}

/**
 * [forceRecentUpdatesCategoryDot] : catégorie « Mises à jour récentes », pastille sur
 * chaque série, sans condition d’ajout récent.
 *
 * Sur les autres catégories : même règle que [shouldShowSeriesRecentUpdateDot].
 */
internal fun shouldDisplaySeriesRecentUpdateDot(
    forceRecentUpdatesCategoryDot: Boolean,
    serverAddedAtMs: Long?,
    serverModifiedAtMs: Long?,
    acknowledgedModifiedAtMs: Long?,
    nowMs: Long = System.currentTimeMillis(),
): Boolean {
    val modifiedAt = serverModifiedAtMs?.takeIf { ms -> ms > 0L } ?: return false
    if (modifiedAt < nowMs - SERIES_RECENT_UPDATE_WINDOW_MS) return false
    val shouldShow = if (forceRecentUpdatesCategoryDot) {
        true
    } else {
        shouldShowSeriesRecentUpdateDot(serverAddedAtMs, modifiedAt, nowMs)
    }
    if (!shouldShow) return false
    return !isSeriesUpdateAcknowledged(modifiedAt, acknowledgedModifiedAtMs)
}

/**
 * Reuses a previously computed visibility flag, but still drops the dot once the modification
 * leaves the 15-day window or has been acknowledged.
 */
internal fun shouldDisplayCachedSeriesRecentUpdateDot(
    cachedDotVisible: Boolean,
    serverModifiedAtMs: Long?,
    acknowledgedModifiedAtMs: Long?,
    nowMs: Long = System.currentTimeMillis(),
): Boolean {
    if (!cachedDotVisible) return false
    val modifiedAt = serverModifiedAtMs?.takeIf { ms -> ms > 0L } ?: return false
    if (modifiedAt < nowMs - SERIES_RECENT_UPDATE_WINDOW_MS) return false
    // No usable acknowledgement keeps the dot, matching isSeriesUpdateAcknowledged returning false
    // in that case.
    val acknowledgedAt = acknowledgedModifiedAtMs?.takeIf { ms -> ms > 0L } ?: return true
    return acknowledgedAt < modifiedAt
}
