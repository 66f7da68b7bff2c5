/*
 * Checks cached TMDB variants against a catalog match, taking only those with the same stream id,
 * display name and year. A variant is considered only when startupPreviewCacheKnown accepts the
 * entry for this catalog revision and time. The proof function returns the first such variant that
 * confirms the canonical work. The conflict function returns the first one that contradicts it.
 * Both return null when the cache is not known or no variant qualifies.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun startupChosenVariantProof(
    canonicalTmdbId: Int,
    canonicalYear: Int?,
    canonicalTitleCandidates: List<String>,
    match: CatalogTitleIndex.Match,
    cachedEntry: TmdbCachedEntry?,
    catalogRevision: Long,
    nowMs: Long,
): TmdbCachedVariant? {
    if (!startupPreviewCacheKnown(nowMs, cachedEntry, catalogRevision)) return null
    return cachedEntry?.variants?.firstOrNull { variant ->
        variant.streamId == match.id &&
            variant.displayName == match.displayName &&
            variant.year == match.year &&
            startupCachedVariantConfirmsWork(
                canonicalTmdbId,
                canonicalYear,
                canonicalTitleCandidates,
                variant,
            )
    }
}

/**
 * Creates Java overloads with and without canonicalYear, which defaults to null.
 */
@JvmOverloads
internal fun startupChosenVariantConflict(
    canonicalTmdbId: Int,
    match: CatalogTitleIndex.Match,
    cachedEntry: TmdbCachedEntry?,
    catalogRevision: Long,
    nowMs: Long,
    canonicalYear: Int? = null,
): TmdbCachedVariant? {
    // With a canonical id of 0 or below, no conflict is ever reported.
    if (canonicalTmdbId <= 0 || !startupPreviewCacheKnown(nowMs, cachedEntry, catalogRevision)) return null
    return cachedEntry?.variants?.firstOrNull { variant ->
        if (variant.streamId != match.id || variant.displayName != match.displayName || variant.year != match.year) {
            false
        } else {
            when (ProviderWorkIdentityRule.compare(variant.listTmdbId, canonicalTmdbId)) {
                ProviderWorkIdentityRule.Verdict.SAME -> false
                ProviderWorkIdentityRule.Verdict.DIFFERENT -> true
                // The list id cannot decide here, so the confirmed id and year are checked. Only
                // CONTRADICTED counts, so an unverifiable identity is not flagged.
                ProviderWorkIdentityRule.Verdict.UNKNOWN -> {
                    classifyStartupProviderIdentity(
                        canonicalTmdbId,
                        canonicalYear,
                        StartupProviderWorkIdentity(variant.confirmedTmdbId, variant.confirmedYear),
                    ) == StartupWorkIdentityVerdict.CONTRADICTED
                }
            }
        }
    }
}
