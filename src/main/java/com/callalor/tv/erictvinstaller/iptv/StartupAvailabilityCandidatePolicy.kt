/*
 * Holds two startup availability rules. The first decides whether a missing item counts as
 * confirmed absent: both catalogs must be complete, the scoped revision must match, and the full
 * sync must be fresh. The second sorts a found candidate into stale, visible or hidden, and a
 * provider identity verdict can override title and year matching.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.abs

/** Missing is terminal only after a complete catalog is bound to the same revision and remains fresh. */
internal fun startupCanConfirmAbsence(
    catalogComplete: Boolean,
    scopedCatalogComplete: Boolean,
    revision: Long,
    scopedRevision: Long,
    nowMs: Long,
    maxAgeMs: Long,
    fullCatalogSyncMs: Long = revision,
): Boolean =
    catalogComplete &&
        scopedCatalogComplete &&
        StartupAvailabilityIdentityPolicy.cacheMatchesRevision(scopedRevision, revision) &&
        StartupAvailabilityFreshnessPolicy.isFresh(fullCatalogSyncMs, nowMs, maxAgeMs)

/** A same-work provider verdict skips the title and year checks; a different verdict is always rejected. */
internal fun startupCandidateDisposition(
    isActive: Boolean,
    expectedTitleKeys: Set<String>,
    currentTitleKey: String,
    expectedYear: Int?,
    currentYear: Int?,
    visibleInProfile: Boolean,
    providerIdentity: ProviderWorkIdentityRule.Verdict = ProviderWorkIdentityRule.Verdict.UNKNOWN,
): StartupCandidateDisposition {
    if (!isActive || providerIdentity == ProviderWorkIdentityRule.Verdict.DIFFERENT) {
        return StartupCandidateDisposition.STALE_OR_DIFFERENT
    }
    val sameWorkIdentity = providerIdentity == ProviderWorkIdentityRule.Verdict.SAME
    if (!sameWorkIdentity) {
        // A blank current title key never matches, even if the expected set holds a blank key.
        val titlesMatch = currentTitleKey.isNotBlank() && expectedTitleKeys.contains(currentTitleKey)
        // Years up to one apart are compatible: expected 2010 accepts 2011 but rejects 2012. An
        // unknown year on either side passes.
        val yearsCompatible =
            expectedYear == null ||
                currentYear == null ||
                abs(expectedYear - currentYear) <= 1
        if (!titlesMatch || !yearsCompatible) return StartupCandidateDisposition.STALE_OR_DIFFERENT
    }
    return if (visibleInProfile) {
        StartupCandidateDisposition.VISIBLE
    } else {
        StartupCandidateDisposition.HIDDEN
    }
}
