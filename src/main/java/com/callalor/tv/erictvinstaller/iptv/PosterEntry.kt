/*
 * Holds the data for one poster item; only title and url must be given, and every other field
 * defaults to null, false, zero or an empty collection.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * As a data class, two entries with equal fields compare equal and share a hash code, and
 * copy(...) gives a changed entry while the original keeps its values.
 */
internal data class PosterEntry(
    val id: Int? = null,
    val title: String,
    val url: String,
    val contentType: ContentType? = null,
    val posterUrl: String? = null,
    val subtitle: String? = null,
    val year: String? = null,
    val overview: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val categoryId: Int? = null,
    val addedAtMs: Long = 0,
    val providers: List<String> = emptyList(),
    val providerLogos: Map<String, String> = emptyMap(),
    val certification: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val duration: String? = null,
    val releaseDate: String? = null,
    val backdropUrl: String? = null,
    val origin: String? = null,
    val watchProgress: Float? = null,
    val isFavorite: Boolean = false,
    val favoriteSymbol: String? = null,
    val isParentalProtected: Boolean = false,
    val showRecentUpdateDot: Boolean = false,
    val serverModifiedAtMs: Long? = null,
    val seasonCount: Int? = null,
    val episodeCount: Int? = null,
    val providerTmdbId: Int? = null
)
