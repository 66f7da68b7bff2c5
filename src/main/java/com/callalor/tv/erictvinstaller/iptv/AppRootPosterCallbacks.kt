package com.callalor.tv.erictvinstaller.iptv

// Appels des rappels d'affiches passés aux hôtes de section (les *Ref, le préchargement séries, la page suivante) :
// chacun appelle le rappel donné avec ses arguments, tels quels.

internal fun mergePosterCaches(
    callback: (PosterEntry, VodInfoCache.CachedInfo?, CatalogArtworkCache.CachedArtwork?) -> PosterEntry,
    entry: PosterEntry,
    cachedInfo: VodInfoCache.CachedInfo?,
    cachedArtwork: CatalogArtworkCache.CachedArtwork?
): PosterEntry = callback(entry, cachedInfo, cachedArtwork)

internal fun filterPosterProvidersForPlatform(
    callback: (PosterEntry, String) -> PosterEntry?,
    entry: PosterEntry,
    platformKey: String
): PosterEntry? = callback(entry, platformKey)

internal fun cachedCatalogArtwork(
    callback: (ContentType, Int) -> CatalogArtworkCache.CachedArtwork,
    type: ContentType,
    contentId: Int
): CatalogArtworkCache.CachedArtwork = callback(type, contentId)

internal fun schedulePosterArtworkPrefetch(
    callback: (ContentType, List<PosterEntry>, Int?, Int?) -> Unit,
    type: ContentType,
    items: List<PosterEntry>,
    aroundIndex: Int?,
    windowSize: Int?
) = callback(type, items, aroundIndex, windowSize)

internal suspend fun loadMorePosterWindow(
    loadMorePosterWindowCallback: suspend (ContentType, MediaPosterSortMode) -> Unit,
    type: ContentType,
    sortMode: MediaPosterSortMode
) = loadMorePosterWindowCallback(type, sortMode)
