package com.callalor.tv.erictvinstaller.iptv

/**
 * Pure invariants protecting TMDB metadata from a mutable provider catalogue.
 *
 * When the provider supplies a positive tmdb_id, only data carrying that exact
 * identity is considered current; otherwise the title/year rule decides.
 */
internal object CatalogArtworkIdentityPolicy {
    fun isCurrent(
        providerTmdbId: Int?,
        cachedTmdbId: Int?,
        matchesByYearRule: Boolean,
    ): Boolean {
        // A zero or negative provider id counts as absent, so the title/year rule decides.
        val provider = providerTmdbId?.takeIf { it > 0 }
        return if (provider != null) cachedTmdbId == provider else matchesByYearRule
    }

    fun mustDiscard(providerTmdbId: Int?, cachedTmdbId: Int?): Boolean {
        val provider = providerTmdbId?.takeIf { it > 0 }
        return provider != null && cachedTmdbId != provider
    }

    fun infoIsCurrent(
        providerTmdbId: Int?,
        infoTmdbId: Int?,
        sameContentType: Boolean,
        matchesByYearRule: Boolean,
    ): Boolean {
        val provider = providerTmdbId?.takeIf { it > 0 }
        if (provider == null) return matchesByYearRule
        // With a positive provider id, a different content type is never current, whatever the ids
        // say.
        if (!sameContentType) return false
        return when (ProviderWorkIdentityRule.compare(infoTmdbId, provider)) {
            ProviderWorkIdentityRule.Verdict.SAME -> true
            ProviderWorkIdentityRule.Verdict.DIFFERENT -> false
            // When the id comparison gives no verdict, the title/year rule decides.
            ProviderWorkIdentityRule.Verdict.UNKNOWN -> matchesByYearRule
        }
    }

    fun detailExtrasAreCurrent(
        providerTmdbId: Int?,
        candidateIds: List<Int>,
    ): Boolean {
        // Without a positive provider id, extras are always accepted.
        val provider = providerTmdbId?.takeIf { it > 0 } ?: return true
        // Only a single candidate equal to the provider id passes; an empty list or several
        // candidates fail.
        return candidateIds.size == 1 && candidateIds[0] == provider
    }
}
