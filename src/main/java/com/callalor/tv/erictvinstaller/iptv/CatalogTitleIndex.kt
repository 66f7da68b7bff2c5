package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow

/**
 * Catalogue streams (VOD or series of one playlist) indexed by normalised title and by provider
 * TMDB id, to find the streams of a work and their quality variants.
 */
class CatalogTitleIndex private constructor(private val streams: List<IndexedStream>) {
    /** One catalogue stream that matched; [year] is the stream's year, else the one in its name. */
    data class Match(
        val id: Int,
        val displayName: String,
        val icon: String?,
        val containerExtension: String?,
        val year: Int?,
        val tmdbId: Int?,
    )

    data class IndexedStream(
        val row: StreamMatchRow,
        val name: String,
        val key: String,
        val year: Int?,
        val qualityScore: Int,
    ) {
        fun toMatch() = Match(row.id, name, row.icon, row.containerExtension, year, row.tmdbId?.takeIf { it > 0 })
    }

    private val byKey: Map<String, List<IndexedStream>> = streams.filter { it.key.isNotBlank() }.groupBy { it.key }
    private val byTmdbId: Map<Int, List<IndexedStream>> =
        streams.filter { (it.row.tmdbId ?: 0) > 0 }.groupBy { it.row.tmdbId!! }

    /** The best stream whose title is one of [titles] (or a part of it before ":" / " - "), year within one. */
    fun findBestAmongWorks(titles: List<String>, year: Int?): Match? {
        for (title in TitleNormalizer.expandTitleCandidates(titles)) {
            val key = TitleNormalizer.normalize(title).key
            val found = variants(byKey[key].orEmpty(), year).firstOrNull()
            if (found != null) return found.toMatch()
        }
        return null
    }

    /** The streams carrying this provider TMDB id, best variant first. */
    fun variantsOfProviderTmdbId(tmdbId: Int, year: Int?, limit: Int): List<Match> =
        variants(byTmdbId[tmdbId].orEmpty(), year).take(limit.coerceAtLeast(0)).map { it.toMatch() }

    /**
     * Year-compatible streams (unknown years pass): exact year first, then the higher quality,
     * then the shorter name.
     */
    private fun variants(candidates: List<IndexedStream>, year: Int?): List<IndexedStream> {
        val compatible = candidates.filter { year == null || it.year == null || TitleNormalizer.yearCompatible(it.year, year) }
        val byYear = compareBy<IndexedStream> { if (year != null && it.year == year) 0 else 1 }
        return compatible.sortedWith(VariantComparatorThenBy(VariantComparatorThenByDescending(byYear)))
    }

    companion object {
        fun build(rows: List<StreamMatchRow>): CatalogTitleIndex = CatalogTitleIndex(
            rows.map { row ->
                val norm = TitleNormalizer.normalize(row.name)
                IndexedStream(
                    row = row,
                    name = row.name,
                    key = norm.key,
                    year = TitleNormalizer.parseYear(row.year) ?: norm.year,
                    qualityScore = TitleNormalizer.qualityScore(row.name),
                )
            }
        )
    }
}
