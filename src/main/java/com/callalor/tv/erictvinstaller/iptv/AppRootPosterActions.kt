/*
 * Wraps the poster artwork work of the sections in one object built from injected lambdas: the
 * artwork scope key, a DAO getter, a playback flag and a TMDB title resolver. Each method hands
 * its arguments to a matching top-level appRoot* helper. The scope key and the DAO are read on
 * every call, not at construction. A resolve first looks up the stream's provider TMDB id in the
 * DAO and stamps the current time. The prefetch keeps its running Job in a field, so each new
 * schedule can hand the previous job to the scheduler.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Actions d'affiches des sections : caches d'habillage TMDB, fusion, plateformes et préchargement. */
internal class AppRootPosterActions(
    private val catalogArtworkCache: CatalogArtworkCache,
    private val artworkScopeKey: () -> String,
    private val scope: CoroutineScope,
    private val catalogDao: () -> IptvDao?,
    private val isPlaybackActive: () -> Boolean,
    private val resolveCatalogTmdbHit: suspend (
        kind: String,
        rawTitle: String,
        categoryName: String,
        providerPrimaryTitle: String
    ) -> TmdbClient.TmdbSearchHit?
) {
    /**
     * Holds the job last returned by appRootSchedulePosterArtworkPrefetch; it is passed back as
     * previousJob on the next schedule and then overwritten by the new one.
     */
    private var posterArtworkPrefetchJob: Job? = null

    /**
     * Forwards all four arguments unchanged to the injected resolver, so they keep the constructor
     * lambda's meaning and order.
     */
    suspend fun resolveCatalogTmdbHitViaCallback(
        kind: String,
        rawTitle: String,
        categoryName: String,
        providerPrimaryTitle: String
    ): TmdbClient.TmdbSearchHit? = resolveCatalogTmdbHit(kind, rawTitle, categoryName, providerPrimaryTitle)

    /**
     * artworkScopeKey() is evaluated here on each call, so a lookup always uses the scope current
     * at that moment.
     */
    fun cachedCatalogArtwork(type: ContentType, contentId: Int): CatalogArtworkCache.CachedArtwork? =
        appRootCachedCatalogArtwork(catalogArtworkCache, artworkScopeKey(), type, contentId)

    fun mergePosterCaches(
        entry: PosterEntry,
        cachedInfo: VodInfoCache.CachedInfo?,
        cachedArtwork: CatalogArtworkCache.CachedArtwork?
    ): PosterEntry = appRootMergePosterCaches(entry, cachedInfo, cachedArtwork)

    fun filterPosterProvidersForPlatform(entry: PosterEntry, platformKey: String?): PosterEntry =
        appRootFilterPosterProvidersForPlatform(entry, platformKey)

    /**
     * A missing DAO and any exception from the query both give null, so a failed lookup counts as
     * "no provider TMDB id" and does not abort the artwork resolution.
     */
    private suspend fun providerTmdbIdOfStream(type: ContentType, contentId: Int): Int? =
        runCatching { catalogDao()?.getProviderTmdbIdOfStream(type.name, contentId) }.getOrNull()

    /**
     * The title search goes through [resolveCatalogTmdbHitViaCallback] with the TMDB media type as
     * kind, the entry title as raw title and the primary (origin) title; it takes no year.
     */
    suspend fun resolveAndPersistCatalogArtwork(
        type: ContentType,
        contentId: Int,
        fallbackEntry: PosterEntry,
        primaryTitle: String? = null,
        explicitYear: String? = null
    ): CatalogArtworkCache.CachedArtwork? = appRootResolveAndPersistCatalogArtwork(
        catalogArtworkCache = catalogArtworkCache,
        scopeKey = artworkScopeKey(),
        type = type,
        contentId = contentId,
        fallbackEntry = fallbackEntry,
        primaryTitle = primaryTitle,
        explicitYear = explicitYear,
        providerTmdbId = providerTmdbIdOfStream(type, contentId),
        nowMs = System.currentTimeMillis(),
        resolveCatalogTmdbHit = { mediaType, primary, fallbackTitle, _ ->
            resolveCatalogTmdbHitViaCallback(mediaType, fallbackTitle, "", primary.orEmpty())
        }
    )

    /** A new schedule replaces the running prefetch (see appRootSchedulePosterArtworkPrefetch). */
    fun schedulePosterArtworkPrefetch(
        type: ContentType,
        items: List<PosterEntry>,
        aroundIndex: Int? = null,
        windowSize: Int = 16
    ) {
        // The old job is read as previousJob before the field is replaced. The scheduler receives
        // this object's own methods as references. The adapter lambda passes the prefetch's year
        // on as explicitYear and leaves primaryTitle null, so a prefetched title search uses only
        // the entry title.
        posterArtworkPrefetchJob = appRootSchedulePosterArtworkPrefetch(
            previousJob = posterArtworkPrefetchJob,
            scope = scope,
            type = type,
            items = items,
            aroundIndex = aroundIndex,
            windowSize = windowSize,
            isPlaybackActive = isPlaybackActive,
            cachedCatalogArtwork = ::cachedCatalogArtwork,
            providerTmdbIdOfStream = ::providerTmdbIdOfStream,
            resolveAndPersistCatalogArtwork = { t, id, entry, year ->
                resolveAndPersistCatalogArtwork(t, id, entry, explicitYear = year)
            }
        )
    }
}
