/*
 * Reads one content type's visible poster rows by passing each argument unchanged to
 * appRootReadVisibleAllPosterRows.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamPosterRow
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

/**
 * Adds no logic of its own: releaseYear becomes the delegate's releaseYearFilter, and counting,
 * sorting and visibility all happen there.
 */
private suspend fun readVisiblePosterRows(
    type: ContentType,
    visibleCount: Int,
    sortMode: MediaPosterSortMode,
    visibilityState: ContentVisibilityState,
    xtreamRepo: XtreamRepository,
    catalogDao: IptvDao,
    releaseYear: String,
): List<StreamPosterRow> = appRootReadVisibleAllPosterRows(
    type = type,
    visibleCount = visibleCount,
    sortMode = sortMode,
    visibilityState = visibilityState,
    xtreamRepo = xtreamRepo,
    catalogDao = catalogDao,
    releaseYearFilter = releaseYear,
)
