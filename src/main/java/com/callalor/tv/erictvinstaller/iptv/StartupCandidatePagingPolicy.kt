/*
 * Pure checks decide whether a paged window of cached candidate variants still matches the cached
 * copy, may advance, is fully contradicted, or still has fresh progress, and one helper resets
 * progress for a timed retry. The reset check builds on the same-window comparison. The advance
 * and contradiction checks judge each variant's confirmed id and year with
 * classifyStartupProviderIdentity.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun startupSameCandidateWindow(
    first: List<TmdbCachedVariant>,
    second: List<TmdbCachedVariant>,
): Boolean = first.size == second.size && first.all { expected ->
    second.any {
        // Order is ignored and matching only tests presence, so with equal sizes [a, a] matches
        // [a, b]. Two empty lists match.
        it.streamId == expected.streamId &&
            it.displayName == expected.displayName &&
            it.year == expected.year
    }
}

/**
 * A stale cache forces a reset only when it holds entries. A stale empty cache that equals the
 * window does not.
 */
internal fun startupCandidateWindowRequiresReset(
    window: List<TmdbCachedVariant>,
    cached: List<TmdbCachedVariant>,
    cacheFresh: Boolean,
): Boolean = !startupSameCandidateWindow(window, cached) ||
    (!cacheFresh && cached.isNotEmpty())

/**
 * A variant that is not contradicted blocks advancing until completed returns true for it. An
 * empty window can always advance.
 */
internal fun startupCandidateWindowCanAdvance(
    expectedId: Int,
    expectedYear: Int?,
    window: List<TmdbCachedVariant>,
    completed: (TmdbCachedVariant) -> Boolean,
): Boolean = window.all { variant ->
    classifyStartupProviderIdentity(
        expectedId,
        expectedYear,
        StartupProviderWorkIdentity(variant.confirmedTmdbId, variant.confirmedYear),
    ) == StartupWorkIdentityVerdict.CONTRADICTED ||
        completed(variant)
}

/**
 * An empty window counts as contradicted because all over no elements is true.
 */
internal fun startupCandidateWindowContradicted(
    expectedId: Int,
    expectedYear: Int?,
    window: List<TmdbCachedVariant>,
): Boolean = window.all { variant ->
    classifyStartupProviderIdentity(
        expectedId,
        expectedYear,
        StartupProviderWorkIdentity(variant.confirmedTmdbId, variant.confirmedYear),
    ) == StartupWorkIdentityVerdict.CONTRADICTED
}

/**
 * The limit is 12 × 60 × 60 × 1000 = 43,200,000 ms. A start time exactly that old, or any time
 * later than nowMs, makes the progress stale.
 */
internal fun startupCandidatePageProgressFresh(
    progress: StartupCandidatePageProgress,
    nowMs: Long,
    generation: Long,
): Boolean = progress.generation == generation &&
    progress.startedAtMs <= nowMs &&
    nowMs - progress.startedAtMs < 12L * 60L * 60L * 1000L &&
    progress.aliasesFetchedAtMs <= nowMs &&
    nowMs - progress.aliasesFetchedAtMs < 12L * 60L * 60L * 1000L

/**
 * The retry time is measured from elapsedMs plus 60,000 ms, a different clock from nowMs. Aliases
 * are refetched on retry only when they were not complete.
 */
internal fun startupCandidateRetryProgress(
    progress: StartupCandidatePageProgress,
    nowMs: Long,
    elapsedMs: Long,
): StartupCandidatePageProgress = progress.copy(
    startedAtMs = nowMs,
    cursor = StartupCandidatePageCursor(),
    window = emptyList(),
    officialAliases = emptyList(),
    exhausted = true,
    retryAtMs = elapsedMs + 60_000L,
    refreshAliasesOnRetry = !progress.aliasesComplete,
)

/**
 * Completion can be proved only when all five conditions hold.
 */
internal fun startupCandidatePagesCanProveComplete(
    aliasesComplete: Boolean,
    exhausted: Boolean,
    earlierContradicted: Boolean,
    generationCurrent: Boolean,
    catalogueCanConfirmAbsence: Boolean,
): Boolean = aliasesComplete && exhausted && earlierContradicted &&
    generationCurrent && catalogueCanConfirmAbsence
