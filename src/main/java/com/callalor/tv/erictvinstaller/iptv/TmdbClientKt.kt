/*
 * Turns one TMDB movie or TV detail JSON body into a lookup hit, and holds shared helpers used
 * elsewhere: a four-digit year regex and a regex for a small set of Turkish letters. The parser
 * reads fields through optTextOrNull, so missing, blank and literal "null" values all count as
 * absent.
 */
@file:JvmName("TmdbClientKt")

package com.callalor.tv.erictvinstaller.iptv

import kotlin.text.Regex
import org.json.JSONObject

/**
 * Used with matches(), so only a whole four-digit string passes, e.g. "2019" passes while "19" or
 * "2019a" does not.
 */
internal val TMDB_FOUR_DIGIT_YEAR_REGEX = Regex("\\d{4}")

internal val TMDB_QUERY_TR_HINT_REGEX = Regex("[ğışĞİŞ]")

/**
 * isNull covers both a missing key and JSON null, and a value like " NULL " also becomes null
 * after trimming, while "  Dune " gives "Dune".
 */
internal fun JSONObject.optTextOrNull(name: String): String? {
    if (isNull(name)) return null
    return optString(name)
        .trim()
        .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
}

internal fun parseTmdbWorkHit(
    body: String,
    mediaType: String
): TmdbClient.WorkHitLookup? {
    // Any media type other than these two gives null before parsing.
    if (mediaType != "movie" && mediaType != "tv") {
        return null
    }
    return runCatching {
        val root = JSONObject(body)
        val id = root.optInt("id", -1)
        val originalTitle = root.optTextOrNull(
            if (mediaType == "movie") "original_title" else "original_name"
        )
        // The title falls back to the other type's key and then to the original title, so a tv
        // body with only "title" still gets a title.
        val title = if (mediaType == "movie") {
            root.optTextOrNull("title") ?: root.optTextOrNull("name")
        } else {
            root.optTextOrNull("name") ?: root.optTextOrNull("title")
        } ?: originalTitle

        // A hit without a positive id or any title is dropped, and malformed JSON also ends in
        // null through runCatching.
        if (id <= 0 || title == null) {
            null
        } else {
            // A date of "2021-05-03" gives the year "2021", while a date shorter than four
            // characters leaves year null and releaseDateRaw empty.
            val date = root.optTextOrNull(
                if (mediaType == "movie") "release_date" else "first_air_date"
            ).orEmpty()
            TmdbClient.WorkHitLookup(
                hit = TmdbClient.TmdbSearchHit(
                    id = id,
                    title = title,
                    originalTitle = originalTitle,
                    posterUrl = root.optTextOrNull("poster_path")?.let { "https://image.tmdb.org/t/p/w342$it" },
                    backdropUrl = root.optTextOrNull("backdrop_path")?.let { "https://image.tmdb.org/t/p/w1280$it" },
                    overview = root.optTextOrNull("overview"),
                    year = date.takeIf { it.length >= 4 }?.take(4),
                    mediaType = mediaType,
                    voteAverage = root.optDouble("vote_average", Double.NaN)
                        .takeIf { !it.isNaN() && it > 0.0 },
                    voteCount = root.optInt("vote_count", 0).takeIf { it > 0 },
                    popularity = root.optDouble("popularity", Double.NaN)
                        .takeIf { !it.isNaN() && it > 0.0 }
                ),
                releaseDateRaw = date.takeIf { it.length >= 4 }.orEmpty()
            )
        }
    }.getOrNull()
}
