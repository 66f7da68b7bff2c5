/*
 * Caches two series summaries, each built once from its caller's resolver and then reused. A
 * single mutex guards both, so a slow resolver for one summary also blocks calls for the other.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Mémo des curations séries (nouveautés / mises à jour), résolues une seule fois sous verrou. */
class AppRootSeriesSpecialStreamsMemo {
    private val mutex = Mutex()
    private var newStreamsSummary: Summary? = null
    private var recentUpdatesSummary: Summary? = null

    class Summary(val size: Int, val first: XtreamStream?)

    suspend fun newStreams(resolve: suspend () -> List<XtreamStream>): Summary =
        mutex.withLock {
            /**
             * A resolver that throws leaves the field null, so the next call retries. An empty
             * list is cached as size 0 with a null first stream.
             */
            newStreamsSummary?.let { return@withLock it }
            resolve().toSummary().also { newStreamsSummary = it }
        }

    suspend fun recentUpdates(resolve: suspend () -> List<XtreamStream>): Summary =
        mutex.withLock {
            recentUpdatesSummary?.let { return@withLock it }
            resolve().toSummary().also { recentUpdatesSummary = it }
        }

    private fun List<XtreamStream>.toSummary() = Summary(size, firstOrNull())
}
