/*
 * Picks a single TMDB work, and its extras, for a movie or TV title. Candidate ids come from a
 * provider list, direct ids, IMDb mappings, the title search, cached artwork and the platform.
 * They are tried in a fixed order, and each one must have non-default extras in `extrasById`. The
 * first candidate that passes its checks is returned with HIGH confidence. Otherwise an empty
 * resolution is returned.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun selectTmdbWorkIdentity(
    expectedMediaType: String?,
    primaryTitle: String?,
    fallbackTitle: String?,
    explicitYear: String?,
    directTmdbId: Int?,
    imdbTmdbId: Int?,
    cachedArtworkTmdbId: Int?,
    platformTmdbId: Int?,
    titleOutcome: TmdbResolveOutcome,
    extrasById: Map<Int, TmdbClient.TmdbExtras>,
    providerListTmdbId: Int? = null,
): SharedTmdbExtrasResolution {
    // Any other media type, including null, gets no resolution.
    if (expectedMediaType != "movie" && expectedMediaType != "tv") {
        return SharedTmdbExtrasResolution()
    }
    fun compatibleExtras(expectedYear: Int?, id: Int?): TmdbClient.TmdbExtras? {
        if (id == null || id <= 0) return null
        // Extras equal to a default `TmdbExtras()` count as missing.
        val candidate = extrasById[id]?.takeUnless { it == TmdbClient.TmdbExtras() } ?: return null
        val candidateYear = TitleNormalizer.parseYear(candidate.releaseDate)
        if (
            expectedYear != null &&
            candidateYear != null &&
            !TitleNormalizer.yearCompatible(candidateYear, expectedYear)
        ) return null
        return candidate
    }

    fun selected(id: Int, extras: TmdbClient.TmdbExtras): SharedTmdbExtrasResolution {
        return SharedTmdbExtrasResolution(
            extras = extras,
            confidence = TmdbResolveConfidence.HIGH,
            candidateIds = listOf(id),
        )
    }
    // A positive provider-list id decides the result alone, with no year check. If it has no
    // extras, the result is empty and no other source is tried.
    providerListTmdbId?.takeIf { it > 0 }?.let { explicitId ->
        return compatibleExtras(null, explicitId)?.let { selected(explicitId, it) }
            ?: SharedTmdbExtrasResolution()
    }

    val titleCandidates = listOf(primaryTitle, fallbackTitle)
        .mapNotNull { it?.takeIf(String::isNotBlank) }
    // The year is taken from the first of these three values that `parseYear` can read.
    val expectedReleaseYear = listOf(explicitYear, primaryTitle, fallbackTitle)
        .firstNotNullOfOrNull { TitleNormalizer.parseYear(it) }
    // With a known expected year, a search hit without a parseable year is rejected.
    val resolvedSearch = titleOutcome.hit
        ?.takeIf {
            it.mediaType == expectedMediaType &&
                titleOutcome.confidence == TmdbResolveConfidence.HIGH &&
                expectedReleaseYear?.let { year ->
                    TitleNormalizer.parseYear(it.year)?.let { hitYear ->
                        TitleNormalizer.yearCompatible(hitYear, year)
                    } ?: false
                } != false
        }
    val resolvedSearchExtras = resolvedSearch?.let {
        compatibleExtras(expectedReleaseYear, it.id)
    }
    // This needs exact year equality, which is stricter than `yearCompatible`.
    val resolvedSearchYearMatches = expectedReleaseYear != null &&
        TitleNormalizer.parseYear(resolvedSearch?.year) == expectedReleaseYear

    // Direct ids win unless they contradict the resolved search hit's year or the known titles.
    listOfNotNull(directTmdbId, imdbTmdbId).distinct().forEach { id ->
        val extras = compatibleExtras(expectedReleaseYear, id) ?: return@forEach
        val resolvedSearchHit = resolvedSearch?.id == id
        // A date conflict needs an exact year match on the search hit. For example, with an
        // expected year of 2010, a search hit id 5 from 2010 and a direct id 7 released 2011, id 7
        // is skipped.
        val dateConflicts = resolvedSearchYearMatches && !resolvedSearchHit &&
            TitleNormalizer.parseYear(extras.releaseDate) != expectedReleaseYear
        // A title mismatch is ignored when this id is the search hit itself.
        val titleConflicts = titleCandidates.isNotEmpty() &&
            !tmdbWorkTitlesMatch(titleCandidates, extras.displayTitle) && !resolvedSearchHit
        if (!dateConflicts && !titleConflicts) {
            return selected(id, extras)
        }
    }

    // If the search hit has no compatible extras, the code falls through to the checks below.
    resolvedSearch?.let { searchHit ->
        val searchExtras = resolvedSearchExtras ?: return@let
        return selected(searchHit.id, searchExtras)
    }
    // An ambiguous search blocks the weaker cached and platform ids.
    if (titleOutcome.ambiguous) return SharedTmdbExtrasResolution()

    // Exactly one qualifying id is needed. If both ids qualify, nothing is selected.
    listOfNotNull(cachedArtworkTmdbId, platformTmdbId)
        .distinct()
        .mapNotNull { id ->
            val extras = compatibleExtras(expectedReleaseYear, id) ?: return@mapNotNull null
            // Year compatibility was already checked in `compatibleExtras`. Here an expected year
            // must be known and the release date must parse.
            val yearMatches = expectedReleaseYear != null &&
                TitleNormalizer.parseYear(extras.releaseDate) != null
            val titleMatches = tmdbWorkTitlesMatch(titleCandidates, extras.displayTitle)
            (id to extras).takeIf { yearMatches && titleMatches }
        }
        .singleOrNull()
        ?.let { (id, extras) ->
            selected(id, extras)?.let { return it }
        }

    return SharedTmdbExtrasResolution()
}
