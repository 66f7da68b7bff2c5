/*
 * Turns a TMDB detail JSON into TmdbWorkTitleEvidence by gathering alternative titles,
 * translations and countries, then letting TmdbWorkTitleEvidencePolicy.select build the result.
 * Field names switch between their movie and tv forms. Malformed list items are skipped and clear
 * the complete flag, which is applied with copy after selection. Missing strings become empty
 * through stableString.
 */
@file:JvmName("TmdbWorkTitleEvidenceTransportKt")

package com.callalor.tv.erictvinstaller.iptv

import org.json.JSONObject

fun parseTmdbWorkTitleEvidence(
    type: String,
    id: Int,
    json: JSONObject,
): TmdbWorkTitleEvidence? {
    var complete = true
    val alternativesSource = json.optJSONObject("alternative_titles")
        ?.optJSONArray(if (type == "movie") "titles" else "results")
    val alternatives = alternativesSource?.let { array ->
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                // An entry whose title or country is not a string, for example a numeric title, is
                // dropped and marks the evidence incomplete.
                if (item == null || item.opt("title") !is String || item.opt("iso_3166_1") !is String) {
                    complete = false
                    continue
                }
                add(
                    TmdbOfficialAlternativeTitle(
                        country = item.stableString("iso_3166_1"),
                        title = item.stableString("title"),
                    ),
                )
            }
        }
    }
    val translationsSource = json.optJSONObject("translations")?.optJSONArray("translations")
    val translations = translationsSource?.let { array ->
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                val data = item?.optJSONObject("data")
                // A translation needs a data object and a string language. Its title is read from
                // title for movies and from name for series.
                if (item == null || data == null || item.opt("iso_639_1") !is String) {
                    complete = false
                    continue
                }
                add(
                    TmdbOfficialTranslation(
                        language = item.stableString("iso_639_1"),
                        title = data.stableString(
                            if (type == "movie") "title" else "name",
                        ),
                    ),
                )
            }
        }
    }
    // Origin and production country codes are merged into one set, so a code that appears in both
    // lists is kept once.
    val countries = buildSet {
        val origins = json.optJSONArray("origin_country")
        if (origins != null) for (index in 0 until origins.length()) {
            add(origins.optString(index))
        }
        val productionCountries = json.optJSONArray("production_countries")
        if (productionCountries != null) for (index in 0 until productionCountries.length()) {
            productionCountries.optJSONObject(index)?.let { add(it.optString("iso_3166_1")) }
        }
    }
    val evidence = TmdbWorkTitleEvidencePolicy.select(
        type = type,
        expectedId = id,
        responseId = json.optInt("id", -1),
        canonicalTitle = json.stableString(if (type == "movie") "title" else "name"),
        originalTitle = json.stableString(if (type == "movie") "original_title" else "original_name"),
        originalLanguage = json.stableString("original_language"),
        originCountries = countries,
        releaseDate = json.stableString(if (type == "movie") "release_date" else "first_air_date"),
        alternativeTitles = alternatives,
        translations = translations,
    )
    // Incompleteness is recorded only on a non-null selection, and a null from select stays null.
    return if (complete) evidence else evidence?.copy(complete = false)
}

/**
 * Returns the field only when it is a JSON string. A number, null or missing field gives an empty
 * string, unlike optString, which would convert the value.
 */
private fun JSONObject.stableString(field: String): String =
    (opt(field) as? String).orEmpty()
