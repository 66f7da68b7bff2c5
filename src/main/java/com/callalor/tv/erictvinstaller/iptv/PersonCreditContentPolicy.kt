/*
 * Builds a versioned cache key for person-credit metadata and filters credits down to movies and
 * to TV that matches neither the listed non-fiction genres nor the listed programme types. The
 * language is lowercased in the key, so different casings share one key.
 */
package com.callalor.tv.erictvinstaller.iptv

/** Decides which person credits count as content: movies and fiction TV only. */
object PersonCreditContentPolicy {
    /**
     * Changing this value changes every key that metadataCacheKey builds.
     */
    private const val CACHE_VERSION = 2

    private val nonFictionProgrammeGenres = setOf(10763, 10764, 10767)
    private val nonFictionProgrammeTypes = setOf("talkshow", "news", "reality", "gameshow")

    fun metadataCacheKey(personId: Int, language: String, maxCredits: Int, directorOnly: Boolean): String =
        "person-content-v$CACHE_VERSION|$personId|${language.lowercase()}|$maxCredits|directorOnly=$directorOnly"

    fun accepts(mediaType: String, genreIds: Collection<Int> = emptyList(), tvType: String? = null): Boolean {
        val normalized = mediaType.trim().lowercase()
        if (normalized == "movie") return true
        // Any media type other than movie or tv is rejected.
        if (normalized != "tv") return false
        if (genreIds.any { it in nonFictionProgrammeGenres }) return false
        // A null type becomes empty and passes. Non-letters are dropped, so "Talk Show" or
        // "game-show" normalises to talkshow or gameshow and is rejected.
        val normalizedType = tvType.orEmpty().lowercase().filter(Char::isLetter)
        return normalizedType !in nonFictionProgrammeTypes
    }
}
