@file:JvmName("TmdbPopularRefreshPolicyKt")

package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Fetches the two TMDB popular rows independently.
 *
 * A failed row never prevents the other row from being committed. An empty or failed fetch
 * reports the row through [onFailure].
 */
suspend fun <M, S> refreshTmdbPopularRows(
    requestMovies: Boolean,
    requestSeries: Boolean,
    scopeIsCurrent: () -> Boolean,
    fetchMovies: suspend () -> List<M>,
    fetchSeries: suspend () -> List<S>,
    onMovies: (List<M>) -> Unit,
    onSeries: (List<S>) -> Unit,
    onFailure: (TmdbPopularRow) -> Unit,
) {
    coroutineScope {
        suspend fun <T> fetchRow(
            scopeIsCurrent: () -> Boolean,
            onFailure: (TmdbPopularRow) -> Unit,
            row: TmdbPopularRow,
            fetch: suspend () -> List<T>,
            onRows: (List<T>) -> Unit,
        ) {
            // Any error other than cancellation becomes an empty list, so it ends in onFailure.
            val rows = try {
                fetch()
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation is never reported as a failed row.
                throw cause
            } catch (_: Exception) {
                emptyList()
            }
            // Skip commits once cancelled or when the scope is no longer current.
            currentCoroutineContext().ensureActive()
            // A stale scope drops the result without calling onFailure.
            if (!scopeIsCurrent()) return
            if (rows.isNotEmpty()) {
                try {
                    onRows(rows)
                    // Returns only after a commit that did not throw. A throwing onRows reports
                    // failure instead.
                    return
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    // A failing callback falls through to the failure path below.
                }
            }
            // Checked again before reporting, which also covers the path where onRows threw.
            currentCoroutineContext().ensureActive()
            if (!scopeIsCurrent()) return
            try {
                onFailure(row)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Errors from the failure callback are ignored.
            }
        }

        // Each row runs in its own child coroutine. coroutineScope returns only after both finish.
        if (requestMovies) {
            launch {
                fetchRow(scopeIsCurrent, onFailure, TmdbPopularRow.MOVIES, fetchMovies, onMovies)
            }
        }
        if (requestSeries) {
            launch {
                fetchRow(scopeIsCurrent, onFailure, TmdbPopularRow.SERIES, fetchSeries, onSeries)
            }
        }
    }
}
