/*
 * Passes every argument unchanged, by name, to appRootReadVisiblePlatformPosterRows and returns
 * its poster rows as they are, with no filtering or sorting of its own.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamPosterRow
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

/**
 * Suspends while the delegate reads, so it must be called from a coroutine.
 */
internal suspend fun platformPosterRowsReader(
    type: ContentType,
    platformKey: String,
    visibleCount: Int,
    sortMode: MediaPosterSortMode,
    visibilityState: ContentVisibilityState,
    repository: XtreamRepository,
    dao: IptvDao,
    releaseYear: String
): List<StreamPosterRow> = appRootReadVisiblePlatformPosterRows(
    type = type,
    platformKey = platformKey,
    visibleCount = visibleCount,
    sortMode = sortMode,
    visibilityState = visibilityState,
    repository = repository,
    dao = dao,
    releaseYear = releaseYear
)
