/*
 * Checks what a provider reports about a work against the expected TMDB id and year, and sorts the
 * result into contradicted, compatible or unverified. It also carries an earlier confirmation
 * forward onto a fresh variant when the variant is unchanged. A third check decides whether the
 * candidate lookup was complete.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun classifyStartupProviderIdentity(
    expectedTmdbId: Int,
    expectedYear: Int?,
    actual: StartupProviderWorkIdentity?
): StartupWorkIdentityVerdict {
    // A non-positive expected id, or no reported identity, leaves nothing to compare.
    if (expectedTmdbId <= 0 || actual == null) return StartupWorkIdentityVerdict.UNVERIFIED
    val actualId = actual.tmdbId?.takeIf { it > 0 }
    // Ids of 0 or less, and years outside 1800..2200, count as unknown, so they can never
    // contradict. For example, a year of 0 is ignored.
    val actualYear = actual.year?.takeIf { it in 1800..2200 }
    // Example: if 550 is expected and 551 is reported, the result is CONTRADICTED. A reported 0
    // became null above, so this check is skipped.
    if (actualId != null && actualId != expectedTmdbId) {
        return StartupWorkIdentityVerdict.CONTRADICTED
    }
    if (
        expectedYear != null &&
        actualYear != null &&
        !TitleNormalizer.yearCompatible(actualYear, expectedYear)
    ) {
        return StartupWorkIdentityVerdict.CONTRADICTED
    }
    return if (StartupAvailabilityIdentityPolicy.isConfirmed(
            expectedTmdbId,
            expectedYear,
            actualYear,
            actualId
        )
    ) {
        StartupWorkIdentityVerdict.COMPATIBLE
    } else {
        StartupWorkIdentityVerdict.UNVERIFIED
    }
}

fun retainStartupVariantObservation(
    current: TmdbCachedVariant,
    priorFresh: TmdbCachedVariant?
): TmdbCachedVariant {
    // If the stream id, display name or year differ, the earlier confirmation may describe another
    // work, so the new variant is kept as it is.
    if (
        priorFresh == null ||
        current.streamId != priorFresh.streamId ||
        current.displayName != priorFresh.displayName ||
        current.year != priorFresh.year
    ) {
        return current
    }
    // Only the two confirmation fields come from the earlier observation; every other field is
    // taken from the current one.
    return current.copy(
        confirmedTmdbId = priorFresh.confirmedTmdbId,
        confirmedYear = priorFresh.confirmedYear
    )
}

/**
 * Example: a finished lookup with 5 candidates and 5 retained, and no source limit hit, gives
 * true. With 5 candidates and 4 retained, it gives false.
 */
fun startupIdentityCandidatesComplete(
    titleLookupComplete: Boolean,
    candidateCount: Int,
    retainedCount: Int,
    sourceReachedLimit: Boolean = false
): Boolean =
    titleLookupComplete &&
        !sourceReachedLimit &&
        candidateCount >= 0 &&
        retainedCount >= 0 &&
        candidateCount == retainedCount
