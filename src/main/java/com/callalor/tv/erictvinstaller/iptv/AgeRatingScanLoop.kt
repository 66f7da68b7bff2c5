/*
 * Runs an endless background loop that looks up age certifications for catalog titles through
 * TmdbClient and stores them through IptvDao. Each round does one pass for VOD and then one for
 * SERIES. A pass asks the DAO for candidates against a seven-day cutoff, looks each title up with
 * one retry, and upserts the trimmed result. PlaybackActivityGate is checked throughout: while
 * fullscreen playback is active the loop waits, and the same flag also shrinks batches and slows
 * pacing. The loop only stops when the caller's coroutine is cancelled.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.AgeRatingEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlatformAnalysisEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Never returns on its own, and cancellation is noticed at ensureActive and at each delay.
 * Exceptions from the DAO read and the upsert are swallowed, so one bad query does not end the
 * loop.
 */
internal suspend fun CoroutineScope.runAgeRatingScan(
    catalogDao: IptvDao,
    apiKey: String
) {
    while (true) {
        var totalProcessed = 0
        val typesOrdered = listOf("VOD", "SERIES")
        for (type in typesOrdered) {
            // Hold the whole type pass while fullscreen playback is active.
            while (PlaybackActivityGate.fullscreenPlaybackActive) {
                delay(5_000)
            }
            val now = System.currentTimeMillis()
            // Seven days in milliseconds: 7 × 24 × 60 × 60,000 = 604,800,000. Subtracting it from
            // now gives the cutoff passed to the query.
            val ttlMillis = 7 * 24 * 60 * 60_000L
            val playbackActive = isAgeRatingPlaybackActive()
            val candidates = try {
                // The third argument caps the batch at 10 titles when playback is active and at 50
                // otherwise.
                catalogDao.getPendingAgeRatingPlatformAnalyses(
                    type,
                    now - ttlMillis,
                    if (playbackActive) 10 else 50
                )
            } catch (e: Throwable) {
                // A failed query gives an empty pass for this type instead of ending the loop.
                emptyList()
            }
            var balancedOrPlaybackProcessed = 0
            for (analysis in candidates) {
                coroutineContext.ensureActive()
                // Same gate per item, since playback can start in the middle of a pass.
                while (PlaybackActivityGate.fullscreenPlaybackActive) {
                    delay(5_000)
                }
                val stillPlaybackActive = isAgeRatingPlaybackActive()
                // While playback is active, at most 10 titles are handled per type pass, counting
                // only those processed during playback.
                if (stillPlaybackActive && balancedOrPlaybackProcessed >= 10) break
                // Titles without a TMDB id are skipped and get no row.
                val tmdbId = analysis.tmdbId ?: continue
                var lookupFailed = false
                // lookupFailed is reset on each call, so it reflects only the latest attempt. A
                // null returned without an exception means no rating, not a failure.
                suspend fun fetchOnce(): String? = try {
                    lookupFailed = false
                    if (type == "VOD") {
                        TmdbClient.fetchMovieCertificationDirect(apiKey, tmdbId)
                    } else {
                        TmdbClient.fetchTvCertificationDirect(apiKey, tmdbId)
                    }
                } catch (e: Throwable) {
                    lookupFailed = true
                    null
                }
                var rating = fetchOnce()
                // One retry after a short pause when the first lookup gave nothing.
                if (rating == null) {
                    delay(1_500)
                    while (PlaybackActivityGate.fullscreenPlaybackActive) {
                        delay(5_000)
                    }
                    rating = fetchOnce()
                }
                // A lookup that failed writes no row, so the title stays pending for a later round.
                if (lookupFailed) continue
                try {
                    catalogDao.upsertAgeRating(
                        AgeRatingEntity(
                            type,
                            analysis.streamId,
                            tmdbId,
                            rating?.trim().orEmpty(),
                            System.currentTimeMillis()
                        )
                    )
                } catch (e: Throwable) {
                }
                // Counts every title that reached the upsert, even one whose write threw.
                totalProcessed++
                if (stillPlaybackActive) balancedOrPlaybackProcessed++
                delay(if (isAgeRatingPlaybackActive()) 1_000 else 400)
            }
        }
        // Waits 30 minutes (1,800,000 ms) after a round that processed nothing, and one minute
        // otherwise.
        delay(
            if (totalProcessed == 0) {
                30 * 60_000L
            } else {
                isAgeRatingPlaybackActive()
                60_000L
            }
        )
    }
}

/** Playback on screen: the scan then works in small, slower batches. */
private fun isAgeRatingPlaybackActive(): Boolean = PlaybackActivityGate.fullscreenPlaybackActive
