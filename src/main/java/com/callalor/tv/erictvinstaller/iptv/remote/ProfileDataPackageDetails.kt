/*
 * Holds per-category counts for a profile data package, with every field defaulting to zero, and
 * derives totals across the live, radio, movie and series categories each time they are read.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class ProfileDataPackageDetails(
    val profileCount: Int = 0,
    val profileAvatars: Int = 0,
    val profilePins: Int = 0,
    val profileSubscriptions: Int = 0,
    val liveFavorites: Int = 0,
    val liveGroups: Int = 0,
    val liveGroupedItems: Int = 0,
    val radioFavorites: Int = 0,
    val radioGroups: Int = 0,
    val radioGroupedItems: Int = 0,
    val movieFavorites: Int = 0,
    val movieGroups: Int = 0,
    val movieGroupedItems: Int = 0,
    val seriesFavorites: Int = 0,
    val seriesGroups: Int = 0,
    val seriesGroupedItems: Int = 0,
    val vodPlaybacks: Int = 0,
    val seriesPlaybacks: Int = 0,
    val otherPlaybacks: Int = 0,
    val replayFavorites: Int = 0,
    val replayLastWatched: Int = 0,
    val protectedItems: Int = 0,
    val hiddenItems: Int = 0,
    val orderedItems: Int = 0
) {
    /**
     * Sums the four category favorite counts; replayFavorites is not included, so live 2, radio 1,
     * movie 3 and series 0 give 6.
     */
    val favoriteCount: Int
        get() = liveFavorites + radioFavorites + movieFavorites + seriesFavorites

    /**
     * Recomputed on every access, so it always reflects the current group fields.
     */
    val groupCount: Int
        get() = liveGroups + radioGroups + movieGroups + seriesGroups

    val groupedItemCount: Int
        get() = liveGroupedItems + radioGroupedItems + movieGroupedItems + seriesGroupedItems

    /**
     * Adds only the three playback counters; replayLastWatched is not counted.
     */
    val playbackCount: Int
        get() = vodPlaybacks + seriesPlaybacks + otherPlaybacks
}
