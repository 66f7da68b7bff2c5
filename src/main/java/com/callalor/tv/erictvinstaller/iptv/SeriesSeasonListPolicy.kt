/*
 * Builds the season list shown for a series. Declared seasons are deduplicated by number, keeping
 * the first, and seasons known only from loaded episode counts are added. Seasons whose count is
 * not positive are dropped, and the rest are sorted by number.
 */
package com.callalor.tv.erictvinstaller.iptv

object SeriesSeasonListPolicy {
  fun displayedSeasons(
    declared: List<XtreamSeriesSeason>,
    episodeCountBySeason: Map<Int, Int>,
  ): List<XtreamSeriesSeason> {
    val bySeasonNumber = LinkedHashMap<Int, XtreamSeriesSeason>()
    for (season in declared) {
      if (season.seasonNumber !in bySeasonNumber) {
        bySeasonNumber[season.seasonNumber] = season
      }
    }

    for (seasonNumber in episodeCountBySeason.keys) {
      if (seasonNumber !in bySeasonNumber) {
        bySeasonNumber[seasonNumber] = XtreamSeriesSeason(seasonNumber = seasonNumber)
      }
    }

    return bySeasonNumber.values
      .map { season ->
        val loadedCount = episodeCountBySeason[season.seasonNumber] ?: 0
        // Example: a declared season with episodeCount 8 and loaded count 0 keeps 8, while a
        // loaded count of 10 replaces it.
        if (loadedCount > 0) season.copy(episodeCount = loadedCount) else season
      }
      .filter { (it.episodeCount ?: 0) > 0 }
      .sortedBy { it.seasonNumber }
  }
}
