package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import com.callalor.tv.erictvinstaller.iptv.sync.toCached

/** Lectures du cache Room d'une catégorie pour la fenêtre d'affiches (AppRootPosterHelpers). */
internal suspend fun XtreamRepository.countCachedActiveStreams(type: ContentType, categoryId: Int): Int =
    room.dao().countActiveStreamsByCategory(type.name, categoryId)

/**
 * One page of the category's active streams in the poster sort order. The DAO's sort names are
 * RECENT, TITLE_DESC, YEAR_NEW and YEAR_OLD; every other mode pages by title.
 */
internal suspend fun XtreamRepository.getCachedActiveStreamsPage(
    type: ContentType,
    categoryId: Int,
    offset: Int,
    limit: Int,
    sortMode: MediaPosterSortMode
): List<XtreamStream> {
    val daoSortMode = when (sortMode) {
        MediaPosterSortMode.TITLE_DESC -> "TITLE_DESC"
        MediaPosterSortMode.RELEASE_DESC -> "YEAR_NEW"
        MediaPosterSortMode.RELEASE_ASC -> "YEAR_OLD"
        else -> sortMode.name
    }
    return room.dao()
        .getActiveStreamsByCategoryPageSorted(type.name, categoryId, daoSortMode, "", limit, offset)
        .map { it.toCached(type).stream }
}
