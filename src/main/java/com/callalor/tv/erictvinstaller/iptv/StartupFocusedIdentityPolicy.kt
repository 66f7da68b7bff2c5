/*
 * Decides whether a focused title needs an identity request, and prepares a cached entry for
 * startup use. The cache helper keeps an entry only when its revision matches. If the preview is
 * not known, it rebuilds the entry with at most six variants, an empty fourth component and false
 * as the fifth.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.abs

/**
 * Returns the cached entry when its preview is known for this revision; otherwise a trimmed copy
 * limited to the first six variants. Returns null when the cache belongs to another revision.
 */
internal fun startupFocusedIdentityCandidateCache(
    cached: TmdbCachedEntry?,
    revision: Long,
    nowMs: Long
): TmdbCachedEntry? = cached
    ?.takeIf { StartupAvailabilityIdentityPolicy.cacheMatchesRevision(it.catalogRevision, revision) }
    ?.let { entry ->
        if (startupPreviewCacheKnown(nowMs, entry, revision)) entry
        else entry.copy(
            entry.component1(),
            entry.variants.take(6).map {
                // Each kept variant retains components one to five and eight, with the sixth and
                // seventh set to null.
                it.copy(
                    it.component1(),
                    it.component2(),
                    it.component3(),
                    it.component4(),
                    it.component5(),
                    null,
                    null,
                    it.component8()
                )
            },
            entry.component3(),
            emptyList(),
            false
        )
    }

/**
 * Delegates with no observed year, so classification sees only confirmedTmdbId.
 */
internal fun startupFocusIdentityNeedsRequest(
    catalogueYear: Int?,
    alreadyConfirmed: Boolean,
    confirmedTmdbId: Int?,
    expectedTmdbId: Int,
    expectedYear: Int? = null
): Boolean = startupFocusIdentityNeedsRequest(
    catalogueYear,
    alreadyConfirmed,
    confirmedTmdbId,
    expectedTmdbId,
    expectedYear,
    null
)

/**
 * All conditions must hold. With expectedYear 2010, catalogue year 2011 may request, but 2010 or
 * 2012 skips. A null catalogue year passes both year checks, and a null expectedYear bypasses
 * them. The request goes ahead only when the classification is UNVERIFIED.
 */
internal fun startupFocusIdentityNeedsRequest(
    catalogueYear: Int?,
    alreadyConfirmed: Boolean,
    confirmedTmdbId: Int?,
    expectedTmdbId: Int,
    expectedYear: Int?,
    observedYear: Int?
): Boolean =
    !alreadyConfirmed &&
        expectedTmdbId > 0 &&
        (expectedYear == null || catalogueYear != expectedYear) &&
        (expectedYear == null || catalogueYear == null || abs(expectedYear - catalogueYear) <= 1) &&
        classifyStartupProviderIdentity(
            expectedTmdbId = expectedTmdbId,
            expectedYear = expectedYear,
            actual = StartupProviderWorkIdentity(
                tmdbId = confirmedTmdbId,
                year = observedYear
            )
        ) == StartupWorkIdentityVerdict.UNVERIFIED
