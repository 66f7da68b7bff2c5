/*
 * Builds an ordered, deduplicated list of display titles for a TMDB movie or TV work, plus a
 * release year, from the work's canonical, original, translated and alternative titles. select
 * rejects mismatched ids, unknown types and blank canonical titles. It then feeds candidates in
 * priority order through whitespace cleanup, validity checks and a case-folded dedupe capped at
 * MAX_TITLES. A completeness flag records whether any evidence was missing or dropped.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer

object TmdbWorkTitleEvidencePolicy {
    internal val preferredCountries = listOf("FR", "GB", "US", "CA", "BE", "CH", "AU", "NZ", "IE")
    const val MAX_TITLES = 24
    const val MAX_TITLE_LENGTH = 200

    private val originalLanguageCountries = mapOf(
        "fr" to setOf("FR", "BE", "CH", "CA"),
        "en" to setOf("GB", "US", "CA", "AU", "NZ", "IE"),
        "ja" to setOf("JP"),
        "zh" to setOf("CN", "TW", "HK"),
        "cn" to setOf("CN", "TW", "HK"),
        "ko" to setOf("KR"),
        "de" to setOf("DE", "AT", "CH"),
        "es" to setOf("ES", "MX"),
        "it" to setOf("IT"),
        "pt" to setOf("PT", "BR"),
        "hi" to setOf("IN")
    )

    internal fun select(
        type: String,
        expectedId: Int,
        responseId: Int,
        canonicalTitle: String,
        originalTitle: String,
        originalLanguage: String,
        originCountries: Set<String>,
        releaseDate: String,
        alternativeTitles: List<TmdbOfficialAlternativeTitle>?,
        translations: List<TmdbOfficialTranslation>?
    ): TmdbWorkTitleEvidence? {
        if (type !in setOf("movie", "tv") || expectedId <= 0 || responseId != expectedId || canonicalTitle.isBlank() || canonicalTitle == "null") return null
        // Evidence stays complete only while both lists are present and no candidate is rejected or dropped.
        var complete = alternativeTitles != null && translations != null
        val language = originalLanguage.lowercase()
        // Only the fallback alternative-title pass uses this set: e.g. language "ja" with origins
        // {"jp"} gives {"JP"}.
        val countries = originCountries.map { it.uppercase() }.toSet() + originalLanguageCountries[language].orEmpty()
        val seen = linkedMapOf<String, String>()
        // Yield order is priority: the first spelling of each key is kept, and the cap drops later
        // candidates.
        sequence {
            yield(canonicalTitle)
            yield(originalTitle)
            translations.orEmpty().filter { it.language.equals("fr", true) }.forEach { yield(it.title) }
            translations.orEmpty().filter { it.language.equals("en", true) }.forEach { yield(it.title) }
            preferredCountries.forEach { country -> alternativeTitles.orEmpty().filter { it.country.equals(country, true) }.forEach { yield(it.title) } }
            // Preferred countries are excluded because the previous pass already yielded them in
            // their fixed order.
            alternativeTitles.orEmpty().filter { it.country.uppercase() in countries && it.country.uppercase() !in preferredCountries }.forEach { yield(it.title) }
            translations.orEmpty().filter { it.language.equals(language, true) && language !in setOf("fr", "en") }.forEach { yield(it.title) }
        }.forEach { value ->
            val normalized = value.trim().replace(Regex("\\s+"), " ")
            // Empty or literal "null" values are skipped without clearing complete.
            if (normalized.isEmpty() || normalized == "null") return@forEach
            if (normalized.length > MAX_TITLE_LENGTH || normalized.any { it.isISOControl() || it == '\uFFFD' }) {
                complete = false
                return@forEach
            }
            // Fullwidth "ＡＢＣ" and "abc" share the key "abc", so only the earlier one is kept.
            val key = Normalizer.normalize(normalized, Normalizer.Form.NFKC).lowercase()
            if (key in seen) return@forEach
            // Duplicates are tested first, so a repeat arriving at the cap leaves complete
            // unchanged.
            if (seen.size == MAX_TITLES) {
                complete = false
                return@forEach
            }
            seen[key] = normalized
        }
        if (seen.isEmpty()) return null
        return TmdbWorkTitleEvidence(
            type = type,
            tmdbId = expectedId,
            titles = seen.values.toList(),
            year = releaseDate.takeIf { it.matches(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")) }?.take(4)?.toIntOrNull()?.takeIf { it in 1000..2999 },
            complete = complete
        )
    }
}
