package com.callalor.tv.erictvinstaller.iptv

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences

private fun readTmdbPopularStamp(prefs: SharedPreferences, row: String) = TmdbPopularRefreshStamp(
    successAtMs = prefs.getLong("tmdb_popular_${row}_success_v2", 0L),
    attemptedAtMs = prefs.getLong("tmdb_popular_${row}_attempt_v2", 0L),
)

/** True when either TMDB popular row is due for a fetch (see [TmdbPopularRefreshPolicy]). */
internal fun tmdbPopularRowsNeedRefresh(prefs: SharedPreferences, apiKey: String, nowMs: Long): Boolean =
    apiKey.isNotBlank() && listOf("movies", "series").any { row ->
        TmdbPopularRefreshPolicy.shouldFetch(readTmdbPopularStamp(prefs, row), nowMs, hasData = prefs.getLong("tmdb_popular_${row}_success_v2", 0L) > 0L)
    }

/** True when the system reports at least [minAvailableMb] MB free and no low-memory state. */
internal fun hasEnoughMemoryForTmdb(context: Context, minAvailableMb: Long): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return true
    val info = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
    return !info.lowMemory && info.availMem / (1024L * 1024L) >= minAvailableMb
}

/** Aperçus TMDB de l'accueil : films et séries populaires rafraîchis quand ils sont périmés. */
internal class AppRootTmdbRefreshActions(
    private val prefs: SharedPreferences,
    private val tmdbState: AppRootTmdbState,
    private val tmdbApiKey: String,
) {
    /**
     * Fetches the rows that are due ([force] fetches both); one refresh at a time, a call made
     * while another runs returns at once. Each row is stamped when attempted and when it succeeds.
     */
    suspend fun refreshTmdbPreviewDataIfNeeded(force: Boolean = false) {
        val key = tmdbApiKey.trim()
        if (key.isBlank() || !tmdbState.refreshMutex.tryLock()) return
        try {
            val now = System.currentTimeMillis()
            val movies = force || TmdbPopularRefreshPolicy.shouldFetch(readTmdbPopularStamp(prefs, "movies"), now, tmdbState.movies.isNotEmpty())
            val series = force || TmdbPopularRefreshPolicy.shouldFetch(readTmdbPopularStamp(prefs, "series"), now, tmdbState.series.isNotEmpty())
            if (!movies && !series) return
            prefs.edit().apply {
                if (movies) putLong("tmdb_popular_movies_attempt_v2", now)
                if (series) putLong("tmdb_popular_series_attempt_v2", now)
            }.apply()
            tmdbState.refreshApiKey = key
            tmdbState.loading = true
            tmdbState.error = null
            refreshTmdbPopularRows(
                requestMovies = movies,
                requestSeries = series,
                scopeIsCurrent = { tmdbState.refreshApiKey == key },
                fetchMovies = { loadPopularMovies(key) },
                fetchSeries = { loadPopularSeries(key) },
                onMovies = {
                    tmdbState.movies = it
                    prefs.edit().putLong("tmdb_popular_movies_success_v2", System.currentTimeMillis()).apply()
                },
                onSeries = {
                    tmdbState.series = it
                    prefs.edit().putLong("tmdb_popular_series_success_v2", System.currentTimeMillis()).apply()
                },
                onFailure = { tmdbState.error = "TMDB indisponible pour le moment." },
            )
            tmdbState.refreshPulse++
        } finally {
            tmdbState.loading = false
            tmdbState.refreshMutex.unlock()
        }
    }
}
