/*
 * Turns each snapshot of cached entries into per-title availability diagnostics. For each emitted
 * pair it works out whether each catalog is complete and fresh. It builds previews for the first
 * titles of each type and records one reason per preview under that type's scope. Catalog flags,
 * titles and revisions are fixed for the collector's life, and only the cache entries change
 * between emissions.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.FlowCollector

/**
 * A new collector is built on each effect restart or resume, so its fields match the effect keys
 * of that run.
 */
internal class StartupDiagnosticsCollector(
    private val vodCatalogComplete: Boolean,
    private val vodFullCatalogSyncMs: Long,
    private val seriesCatalogComplete: Boolean,
    private val seriesFullCatalogSyncMs: Long,
    private val movieScope: String,
    private val movies: List<TmdbClient.TmdbMovie>,
    private val vodRevision: Long,
    private val seriesScope: String,
    private val series: List<TmdbClient.TmdbShow>,
    private val seriesRevision: Long,
) : FlowCollector<Pair<List<Pair<Int, TmdbCachedEntry?>>, List<Pair<Int, TmdbCachedEntry?>>>> {
    override suspend fun emit(value: Pair<List<Pair<Int, TmdbCachedEntry?>>, List<Pair<Int, TmdbCachedEntry?>>>) {
        val (movieEntries, seriesEntries) = value
        // This value holds the current wall-clock time. It is used both for the freshness checks
        // and as the preview feed time.
        val catalogFullyFresh =
            System.currentTimeMillis()
        // A type is ready only if its catalog is marked complete and its full sync is still fresh
        // at that time.
        val vodReady = vodCatalogComplete &&
            StartupAvailabilityFreshnessPolicy.fullCatalogIsFresh(vodFullCatalogSyncMs, catalogFullyFresh)
        val seriesReady = seriesCatalogComplete &&
            StartupAvailabilityFreshnessPolicy.fullCatalogIsFresh(seriesFullCatalogSyncMs, catalogFullyFresh)
        // VOD previews are recorded first, then series, each with its own scope.
        for ((type, scope, previews) in listOf(
            Triple(
                ContentType.VOD,
                movieScope,
                buildStartupMoviePreviews(
                    movies.take(18),
                    // Les entrées encore inconnues (null) sont écartées.
                    movieEntries.mapNotNull { (id, entry) -> entry?.let { id to it } }.toMap(),
                    startupMove = null,
                    startupCatalogFullyFresh = vodReady,
                    detailFeedNowMs = catalogFullyFresh,
                    catalogRevision = vodRevision,
                ),
            ),
            Triple(
                ContentType.SERIES,
                seriesScope,
                buildStartupSeriesPreviews(
                    series.take(18),
                    seriesEntries.mapNotNull { (id, entry) -> entry?.let { id to it } }.toMap(),
                    startupMove = null,
                    startupCatalogFullyFresh = seriesReady,
                    detailFeedNowMs = catalogFullyFresh,
                    catalogRevision = seriesRevision,
                ),
            ),
        )) {
            // Each preview yields at most one record.
            for (preview in previews) {
                StartupAvailabilityDiagnostics.record(
                    scope,
                    type,
                    preview.id,
                    when {
                        (if (type == ContentType.VOD) vodRevision else seriesRevision) <= 0L ->
                            StartupAvailabilityReason.WAIT_CATALOG
                        // Disponibilité encore inconnue : rien à enregistrer.
                        !preview.availabilityKnown -> continue
                        // For a known availability, available maps to CONFIRMED and anything else
                        // to ABSENT_CONFIRMED.
                        preview.available -> StartupAvailabilityReason.CONFIRMED
                        else -> StartupAvailabilityReason.ABSENT_CONFIRMED
                    },
                )
            }
        }
    }
}
