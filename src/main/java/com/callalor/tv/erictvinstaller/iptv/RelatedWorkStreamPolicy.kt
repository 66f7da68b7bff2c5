package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow

object RelatedWorkStreamPolicy {

    /**
     * Choose, for each provider TMDb id, the best catalogue stream id.
     *
     * Rows are sorted by id so the choice is stable. The representative comes from
     * CatalogTitleIndex.variantsOfProviderTmdbId; when it yields nothing, the first row
     * carrying that TMDb id is used.
     */
    fun bestStreamPerWork(
        rows: List<StreamMatchRow>,
        yearByTmdbId: Map<Int, Int>
    ): Map<Int, Int> {
        // Rows without a positive TMDb id cannot be grouped and are dropped. Sorting by id makes
        // the choice deterministic.
        val stable = rows
            .filter { it.tmdbId != null && it.tmdbId > 0 }
            .sortedBy { it.id }
        if (stable.isEmpty()) return emptyMap()

        val index = CatalogTitleIndex.build(stable)
        val result = LinkedHashMap<Int, Int>()
        for (row in stable) {
            val tmdbId = row.tmdbId ?: continue
            // The lowest row id per TMDb id decides, and LinkedHashMap keeps that order in the
            // result.
            if (tmdbId in result) continue
            // Asks for at most one variant and passes the known year when the map has one.
            val best = index.variantsOfProviderTmdbId(tmdbId, yearByTmdbId[tmdbId], 1).firstOrNull()
            result[tmdbId] = best?.id ?: row.id
        }
        return result
    }

    /**
     * Prefer the provider-id result. Otherwise the fallback is returned only when
     * ProviderWorkIdentityRule.mayBe accepts its TMDb id for the requested work.
     */
    fun <T> pick(
        workTmdbId: Int,
        byProviderId: T?,
        byFallback: T?,
        tmdbIdOf: (T) -> Int?
    ): T? {
        if (byProviderId != null) return byProviderId
        return byFallback?.takeIf { fallback ->
            ProviderWorkIdentityRule.mayBe(tmdbIdOf(fallback), workTmdbId)
        }
    }
}
