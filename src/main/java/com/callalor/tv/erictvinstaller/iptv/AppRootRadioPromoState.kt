/*
 * Builds the radio promo's movie and series lists from the cached home sections, after the
 * visibility filter, keeping at most six entries of each from the "tmdb_movies" and "tmdb_series"
 * sections. Each list is shown at once and then replaced by an enriched copy built on the IO
 * dispatcher. That copy uses catalog stream data first and TMDB overviews cached in preferences
 * last, matched by normalized title. The sequence counters act only as remember keys, so a change
 * in any of them reruns the section read.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun rememberRadioPromoEntries(
    preferences: SharedPreferences,
    activeProfile: String,
    playlistDns: String,
    playlistUser: String?,
    homeRefreshSeq: Int,
    posterPrefetchSeq: Int,
    continueWatchingSeq: Int,
    liveRecencySeq: Int,
    recentSearchesSeq: Int,
    tmdbCacheReadySeq: Int,
    catalogDao: IptvDao,
): RadioPromoEntries {
    val homeSections = remember(
        activeProfile,
        playlistDns,
        playlistUser,
        homeRefreshSeq,
        posterPrefetchSeq,
        continueWatchingSeq,
        liveRecencySeq,
        recentSearchesSeq,
        tmdbCacheReadySeq,
    ) {
        // Any failure while reading or filtering gives an empty list, which leaves both promo
        // lists empty.
        runCatching {
            // A null playlistUser is interpolated as the text "null", giving a key like
            // "host__null".
            val cacheKey = "${playlistDns}__$playlistUser"
            val cachedSections = HomeEngine.readCachedHomeSections(preferences, activeProfile, cacheKey)
            ContentVisibilityFilter.filterHomeSections(
                ContentVisibilityFilter.load(preferences, activeProfile, playlistUser.orEmpty()),
                cachedSections,
            )
        }.getOrDefault(emptyList())
    }
    val movies = remember(homeSections) {
        homeSections.firstOrNull { it.key == "tmdb_movies" }?.items.orEmpty().take(6)
    }
    val series = remember(homeSections) {
        homeSections.firstOrNull { it.key == "tmdb_series" }?.items.orEmpty().take(6)
    }
    // Keyed on homeSections, so the TMDB cache is reread only when the sections are recomputed.
    val movieTmdbSummaries = remember(homeSections) {
        radioPromoCachedTmdbSummaries(preferences, "home_tmdb_trending_movies_v1")
    }
    val seriesTmdbSummaries = remember(homeSections) {
        radioPromoCachedTmdbSummaries(preferences, "home_tmdb_trending_series_v1")
    }
    // Starts with the unenriched list and restarts only when movies changes; the summary map is
    // captured, not a key.
    val moviePromo by produceState(initialValue = movies, key1 = movies) {
        value = enrichRadioPromoEntries(catalogDao, ContentType.VOD, movies, movieTmdbSummaries)
    }
    val seriesPromo by produceState(initialValue = series, key1 = series) {
        value = enrichRadioPromoEntries(catalogDao, ContentType.SERIES, series, seriesTmdbSummaries)
    }

    return RadioPromoEntries(movies = moviePromo, series = seriesPromo)
}

// Collapses whitespace and shortens long texts to at most 360 characters.
private fun radioPromoSummary(raw: String?): String? {
    val clean = raw.orEmpty()
        .replace(Regex("""\s+"""), " ")
        .trim()
    if (clean.isBlank()) return null
    // For a 400-character text, 357 characters are kept, trailing punctuation and spaces are
    // trimmed, and "..." is added, so the result never exceeds 360.
    return if (clean.length <= 360) clean else clean.take(357).trimEnd('.', ',', ';', ':', ' ') + "..."
}

private fun radioPromoCachedTmdbSummaries(prefs: SharedPreferences, cacheKey: String): Map<String, String> {
    val raw = prefs.getString(cacheKey, null).orEmpty()
    if (raw.isBlank()) return emptyMap()
    // Malformed JSON yields an empty map instead of an exception, and items with a blank overview
    // are skipped.
    return runCatching {
        val root = JSONObject(raw)
        val array = root.optJSONArray("items") ?: JSONArray()
        buildMap {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val summary = radioPromoSummary(obj.optString("overview")) ?: continue
                // Up to four title variants map to the same summary, and a later item overwrites
                // an earlier one that has the same key.
                listOf("title", "originalTitle", "name", "originalName").forEach { field ->
                    val key = obj.optString(field).normalizeForSearch().trim()
                    if (key.isNotBlank()) put(key, summary)
                }
            }
        }
    }.getOrDefault(emptyMap())
}

private suspend fun enrichRadioPromoEntries(
    catalogDao: IptvDao,
    contentType: ContentType,
    entries: List<HomeEntry>,
    tmdbSummaries: Map<String, String>,
): List<HomeEntry> = withContext(Dispatchers.IO) {
    // One batched lookup by id; entries without a matching stream keep their own poster and
    // rating.
    val streams = catalogDao.getStreamsByIds(contentType.name, entries.map { it.id }).associateBy { it.id }
    entries.map { entry ->
        val stream = streams[entry.id]
        val titleKey = entry.title.normalizeForSearch().trim()
        entry.copy(
            posterUrl = stream?.icon ?: entry.posterUrl,
            subtitle = radioPromoSummary(stream?.plot)
                ?: radioPromoSummary(entry.subtitle)
                ?: tmdbSummaries[titleKey],
            rating = stream?.rating ?: entry.rating,
        )
    }
}
