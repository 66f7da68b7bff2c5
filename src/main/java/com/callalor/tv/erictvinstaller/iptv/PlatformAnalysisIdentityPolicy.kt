/*
 * Pure rules deciding how a stream's TMDB identity is refreshed: which lookup to run, when only a
 * missing release date may be filled, which earlier title, date and platform survive, and which id
 * wins.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object PlatformAnalysisIdentityPolicy {
    enum class Lookup { NONE, PROVIDER_ID, TITLE_SEARCH }

    fun lookup(
        providerTmdbId: Int?,
        cachedTmdbId: Int?,
        streamChanged: Boolean,
    ): Lookup = when {
        providerTmdbId != null && cachedTmdbId == providerTmdbId -> Lookup.NONE
        // A provider id that differs from the cached one always forces PROVIDER_ID, overriding the
        // cached id.
        providerTmdbId != null -> Lookup.PROVIDER_ID
        // Without a provider id, the cache is reused unless the stream changed: (null, 42, true)
        // gives TITLE_SEARCH.
        cachedTmdbId != null && !streamChanged -> Lookup.NONE
        else -> Lookup.TITLE_SEARCH
    }

    /** Complétion d'une date de sortie, jamais remplacement d'un TMDB sans date. */
    fun releaseDateOnly(
        previousReleaseDateMissing: Boolean,
        providerTmdbId: Int?,
        cachedTmdbId: Int?,
        streamChanged: Boolean,
    ): Boolean =
        previousReleaseDateMissing && cachedTmdbId != null && when (providerTmdbId) {
            null -> !streamChanged
            else -> cachedTmdbId == providerTmdbId
        }

    fun keepsPreviousTitle(
        providerTmdbId: Int?,
        previousTmdbId: Int?,
        tmdbId: Int?,
    ): Boolean = providerTmdbId == null || previousTmdbId == tmdbId

    fun keepsPreviousReleaseDate(
        providerTmdbId: Int?,
        previousTmdbId: Int?,
        tmdbId: Int?,
        previousReleaseDate: String,
    ): Boolean =
        when (providerTmdbId) {
            // Without a provider id, an existing date survives even if the resolved id moved.
            null -> previousReleaseDate.isNotEmpty() || previousTmdbId == tmdbId
            else -> previousTmdbId == tmdbId
        }

    fun abandonsOnPlatformFailure(
        providerTmdbId: Int?,
        previousTmdbId: Int?,
        tmdbId: Int?,
        previousPlatformKey: String?,
    ): Boolean = previousPlatformKey.isNullOrBlank() ||
        (providerTmdbId != null && previousTmdbId != tmdbId)

    /**
     * Provider id comes first, then the search hit, then the cache: (null, 7, 42) gives 7.
     */
    fun tmdbId(providerTmdbId: Int?, resolvedHitId: Int?, cachedTmdbId: Int?): Int? =
        providerTmdbId ?: resolvedHitId ?: cachedTmdbId
}
