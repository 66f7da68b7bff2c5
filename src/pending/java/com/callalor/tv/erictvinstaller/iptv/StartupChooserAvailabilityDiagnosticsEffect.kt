/*
 * While the screen is resumed, watches the cache entries of the displayed movies and series and
 * passes each snapshot to StartupDiagnosticsCollector. The effect restarts when any key changes:
 * the flags, ids, revisions, title lists or catalog sync values. The two caches are not keys; they
 * are read only inside snapshotFlow.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

@Composable
internal fun StartupChooserAvailabilityDiagnosticsEffect(
    suspendPlaybackWork: Boolean,
    playlistId: String,
    profileId: String,
    fingerprint: String,
    vodRevision: Long,
    seriesRevision: Long,
    movieCache: Map<Int, TmdbCachedEntry>,
    vodCatalogComplete: Boolean,
    vodFullCatalogSyncMs: Long,
    seriesCache: Map<Int, TmdbCachedEntry>,
    seriesCatalogComplete: Boolean,
    seriesFullCatalogSyncMs: Long,
    movies: List<TmdbClient.TmdbMovie>,
    series: List<TmdbClient.TmdbShow>,
) {
    // The lifecycle is a key, so a new owner restarts the observation.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(
        suspendPlaybackWork,
        lifecycle,
        playlistId,
        profileId,
        fingerprint,
        vodRevision,
        seriesRevision,
        movies,
        series,
        vodCatalogComplete,
        vodFullCatalogSyncMs,
        seriesCatalogComplete,
        seriesFullCatalogSyncMs,
    ) {
        // While playback work is suspended, nothing is observed or recorded.
        if (suspendPlaybackWork) return@LaunchedEffect
        // The movie and series scopes differ only by the revision passed as text.
        val movieScope = startupDiagnosticScope(
            playlistId,
            profileId,
            fingerprint,
            vodRevision.toString(),
        )
        val seriesScope = startupDiagnosticScope(
            playlistId,
            profileId,
            fingerprint,
            seriesRevision.toString(),
        )
        // Collection is cancelled when the lifecycle drops below RESUMED and starts again on
        // resume. A new snapshotFlow emits its current value first, so diagnostics are recorded
        // again after each resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Observe les entrées de cache de chaque titre affiché.
            snapshotFlow {
                // Each title gives a pair of its id and its cached entry, or null when it has
                // none, in display order.
                movies.map { it.id to movieCache[it.id] } to
                    series.map { it.id to seriesCache[it.id] }
            }
                .collect(
                    StartupDiagnosticsCollector(
                        vodCatalogComplete,
                        vodFullCatalogSyncMs,
                        seriesCatalogComplete,
                        seriesFullCatalogSyncMs,
                        movieScope,
                        movies,
                        vodRevision,
                        seriesScope,
                        series,
                        seriesRevision,
                    ),
                )
        }
    }
}
