/*
 * Filters poster entries by an optional release year and reorders them by title, rating or release
 * date, or leaves the origin order untouched. applyMediaPosterSort builds one key per entry from
 * the normalized title, the parsed rating, the id and the release string. It then sorts with a
 * chain of tie-breakers ending at the input index, so equal entries keep their input order. A
 * string counts as having a year only if it starts with four digits between 1880 and next calendar
 * year. That one check drives the year filter, the release sort key and sanitizeReleaseDate.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Computed once when this file's top-level values are initialized, so the bound stays fixed for
 * the life of the process.
 */
val MEDIA_MAX_RELEASE_YEAR: Int = java.util.Calendar.getInstance()
    .get(java.util.Calendar.YEAR) + 1

/**
 * Matches one or more language or quality tags at the very start, each optionally bracketed and
 * followed by separators; the word boundary keeps "Fragile" from losing its "FR".
 */
private val MEDIA_LANGUAGE_PREFIX_REGEX = Regex(
    """^\s*(?:[\[\(\|{]?\s*(?:FR|FRA|VF|VFF|TRUEFRENCH|FRENCH|EN|ENG|VO|VOST|VOSTFR|MULTI|MULTIAUDIO|SUBFRENCH|4K|UHD|FHD|HD)\b\s*[\]\)\|}]?\s*[-_:|.]*)+""",
    RegexOption.IGNORE_CASE,
)
private val MEDIA_COMBINING_MARKS_REGEX = Regex("\\p{Mn}+")
private val MEDIA_NON_ALNUM_REGEX = Regex("[^A-Za-z0-9]+")

internal fun applyMediaPosterSort(
    entries: List<PosterEntry>,
    mode: MediaPosterSortMode,
    releaseYear: String? = null,
): List<PosterEntry> {
    // Uses the year field, falling back to releaseDate; entries with no valid year drop out
    // whenever a filter year is given, and the match is an exact string comparison.
    val filtered = releaseYear?.let { year ->
        entries.filter { entry ->
            mediaReleaseYearOf(entry.year ?: entry.releaseDate) == year
        }
    } ?: entries
    // Fewer than two entries need no sorting, and origin mode returns the filtered list as is.
    if (filtered.size < 2 || mode == MediaPosterSortMode.ORIGIN) return filtered
    // index is the position after filtering and is the last tie-breaker; a missing rating becomes
    // -1 so it sorts last under RATING, and a missing id becomes Int.MAX_VALUE so it follows
    // entries that have ids.
    val keyed = filtered.mapIndexed { index, entry ->
        MediaPosterSortKey(
            entry = entry,
            index = index,
            title = mediaPosterSortTitle(entry.title),
            rating = entry.rating.mediaPosterRatingScore() ?: -1f,
            id = entry.id ?: Int.MAX_VALUE,
            release = mediaReleaseSortKey(entry.year ?: entry.releaseDate),
        )
    }
    return when (mode) {
        MediaPosterSortMode.TITLE_ASC -> keyed
            .sortedWith(compareBy<MediaPosterSortKey> { it.title }.thenBy { it.id }.thenBy { it.index })
            .map { it.entry }
        MediaPosterSortMode.TITLE_DESC -> keyed
            .sortedWith(compareByDescending<MediaPosterSortKey> { it.title }.thenBy { it.id }.thenBy { it.index })
            .map { it.entry }
        MediaPosterSortMode.RATING -> keyed
            .sortedWith(
                compareByDescending<MediaPosterSortKey> { it.rating }
                    .thenBy { it.title }
                    .thenBy { it.id }
                    .thenBy { it.index },
            )
            .map { it.entry }
        // Release keys compare as strings, so "2021-05-01" ranks before "2021" here, and empty
        // keys come last.
        MediaPosterSortMode.RELEASE_DESC -> keyed
            .sortedWith(
                compareByDescending<MediaPosterSortKey> { it.release }
                    .thenBy { it.title }
                    .thenBy { it.id }
                    .thenBy { it.index },
            )
            .map { it.entry }
        // Sorting on isEmpty first (false before true) pushes entries without a valid release to
        // the end instead of the front.
        MediaPosterSortMode.RELEASE_ASC -> keyed
            .sortedWith(
                compareBy<MediaPosterSortKey> { it.release.isEmpty() }
                    .thenBy { it.release }
                    .thenBy { it.title }
                    .thenBy { it.id }
                    .thenBy { it.index },
            )
            .map { it.entry }
        // Kept so the when stays exhaustive; the early return already handles this mode.
        MediaPosterSortMode.ORIGIN -> filtered
    }
}

/**
 * Returns the first four characters only when all are digits and within
 * 1880..MEDIA_MAX_RELEASE_YEAR: "2019-03-12" gives "2019", while "19" or "abcd" give null.
 */
fun mediaReleaseYearOf(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    if (value.length < 4) return null
    val yyyy = value.substring(0, 4)
    if (!yyyy.all { it.isDigit() }) return null
    val year = yyyy.toInt()
    return yyyy.takeIf { year in 1880..MEDIA_MAX_RELEASE_YEAR }
}

/**
 * Null stays null, blank or year-less input becomes an empty string, and a valid value comes back
 * trimmed.
 */
fun sanitizeReleaseDate(raw: String?): String? {
    if (raw == null) return null
    val value = raw.trim()
    if (value.isEmpty()) return ""
    return value.takeIf { mediaReleaseYearOf(it) != null } ?: ""
}

/**
 * Keeps the whole trimmed value, not just the year, so full dates order within a year; empty when
 * no valid year is found.
 */
fun mediaReleaseSortKey(raw: String?): String {
    val value = raw?.trim().orEmpty()
    return if (mediaReleaseYearOf(value) == null) "" else value
}

/**
 * Builds a comparison key by stripping leading tags, accents and punctuation and lowercasing:
 * "[VF] Élan - 2" becomes "elan 2".
 */
fun mediaPosterSortTitle(raw: String): String {
    var value = raw.trim()
    // Retire les préfixes de langue / qualité en tête (au plus 4 passes).
    repeat(4) {
        val previous = value
        value = previous.replace(MEDIA_LANGUAGE_PREFIX_REGEX, "").trim()
        // return@repeat only skips to the next of the four passes, so an already stable value is
        // simply replaced again unchanged.
        if (value == previous) return@repeat
    }
    // Supprime les accents seulement si le titre contient des caractères non ASCII.
    if (value.any { it.code >= 128 }) {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // then removes.
        value = java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD)
            .replace(MEDIA_COMBINING_MARKS_REGEX, "")
    }
    // Each run of characters other than ASCII letters and digits becomes one space, so letters
    // with no ASCII base, such as ß, act as separators.
    return value
        .replace(MEDIA_NON_ALNUM_REGEX, " ")
        .trim()
        .lowercase(java.util.Locale.ROOT)
}

/**
 * Takes the first number after turning commas into dots: "7,5/10" gives 7.5, and null, blank or
 * digit-free text gives null.
 */
private fun String?.mediaPosterRatingScore(): Float? {
    val raw = this
        ?.replace(',', '.')
        ?.trim()
        .orEmpty()
    if (raw.isBlank()) return null
    return Regex("""\d+(?:\.\d+)?""")
        .find(raw)
        ?.value
        ?.toFloatOrNull()
}
