/*
 * Decides when the focused poster's identity should be looked up in its cached entry. Cache
 * emissions and periodic retry ticks merge into one conflated trigger that runs a caller-supplied
 * pass. The pass can narrow the cache to an unconfirmed candidate, then recheck that candidate
 * against the live cache before using it.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Builds the identity interest for the focused poster, or null when nothing
 * is focused.
 */
internal fun startupFocusedIdentityInterest(target: StartupPosterClick?): StartupFocusedIdentityInterest? =
    target?.let { StartupFocusedIdentityInterest(it.type, it.item.id, it.item.title, it.item.date) }

/**
 * Ticks forever, first after one full interval (15 seconds by default), and stops only when the
 * collector is cancelled.
 */
internal fun startupFocusedIdentityRetrySignals(intervalMs: Long = 15_000): Flow<Unit> = flow {
    // The check runs on collection, so a zero or negative interval fails then, not when the flow
    // is built.
    require(intervalMs > 0)
    while (true) {
        delay(intervalMs)
        emit(Unit)
    }
}

/**
 * Runs [processCurrentCache] whenever the cache flow emits or a retry signal
 * fires.
 */
internal suspend fun collectStartupFocusedIdentityCache(
    caches: Flow<TmdbCachedEntry?>,
    retrySignals: Flow<Unit> = startupFocusedIdentityRetrySignals(),
    processCurrentCache: suspend () -> Unit,
) {
    // Both sources are collected concurrently; with endless retry signals the flow never
    // completes, so collection lasts until cancelled.
    channelFlow {
        launch { caches.collect { send(Unit) } }
        launch { retrySignals.collect { send(Unit) } }
    }
        // Triggers arriving while a pass is running collapse into one.
        .conflate()
        .collect { processCurrentCache() }
}

/**
 * Returns the candidate cache only while no cached variant confirms the
 * interest and at least one variant still needs an identity request.
 */
internal fun startupFocusedIdentityUnconfirmedCache(
    interest: StartupFocusedIdentityInterest,
    baseTitles: List<String>,
    cached: TmdbCachedEntry?,
    revision: Long,
    nowMs: Long,
): TmdbCachedEntry? {
    // No live entry, or one without variants, means there is nothing to request.
    val focused = startupFocusedIdentityCandidateCache(cached, revision, nowMs)
        ?.takeIf { it.variants.isNotEmpty() } ?: return null
    val official = startupOfficialTitleCandidates(baseTitles, focused, revision, nowMs)
    val displayedHint = catalogMatchYearHint(interest.date, interest.title)
    // If any variant confirms the interest, the entry is dropped. Reaching the second filter
    // therefore means no variant is confirmed, which is why alreadyConfirmed is false.
    return focused.takeUnless { entry ->
        entry.variants.any { variant ->
            startupCachedVariantConfirmsWork(
                expectedId = interest.tmdbId,
                expectedYear = displayedHint,
                baseTitleCandidates = official,
                variant = variant,
            )
        }
    }?.takeIf { entry ->
        entry.variants.any { variant ->
            startupFocusIdentityNeedsRequest(
                variant.year,
                alreadyConfirmed = false,
                variant.confirmedTmdbId,
                interest.tmdbId,
                displayedHint,
                variant.confirmedYear,
            )
        }
    }
}

internal fun startupFocusedIdentityCandidateStillCurrent(
    interest: StartupFocusedIdentityInterest,
    candidate: TmdbCachedVariant,
    cached: TmdbCachedEntry?,
    revision: Long,
    nowMs: Long,
): Boolean {
    val live = startupFocusedIdentityCandidateCache(cached, revision, nowMs) ?: return false
    // A stale candidate is one with no live variant matching its stream id, display name and year
    // together.
    val variant = live.variants.firstOrNull {
        it.streamId == candidate.streamId &&
            it.displayName == candidate.displayName &&
            it.year == candidate.year
    } ?: return false
    // Only a positive confirmed id must equal the interest's id; null, zero or negative ids pass.
    variant.confirmedTmdbId?.takeIf { it > 0 }?.let { liveId ->
        if (liveId != interest.tmdbId) return false
    }
    val displayedHint = catalogMatchYearHint(interest.date, interest.title)
    // A missing hint or missing confirmed year passes; otherwise the two years must be compatible.
    return displayedHint == null ||
        variant.confirmedYear == null ||
        TitleNormalizer.yearCompatible(variant.confirmedYear, displayedHint)
}
