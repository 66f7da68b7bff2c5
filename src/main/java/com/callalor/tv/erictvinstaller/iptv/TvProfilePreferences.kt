/*
 * Holds one profile's TV settings as a single immutable value, grouped into per-feature state
 * objects such as favorites, parental, replay and the radio, movie and series libraries; as a data
 * class, copy() replaces one group and leaves the rest.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Every field has a default, so TvProfilePreferences() gives profile "default" with freshly built
 * states and updatedAtMs 0.
 */
data class TvProfilePreferences(
    val profileId: String = "default",
    val favorites: TvFavoritesState = TvFavoritesState(),
    val hiddenChannels: TvHiddenChannelsState = TvHiddenChannelsState(),
    val categoryOrder: TvCategoryOrderState = TvCategoryOrderState(),
    val parental: TvParentalState = TvParentalState(),
    val lastState: TvLastState = TvLastState(),
    val replay: ReplayState = ReplayState(),
    val radio: LibraryState = LibraryState(),
    val movies: LibraryState = LibraryState(),
    val series: LibraryState = LibraryState(),
    val playerSubtitles: PlayerSubtitleState = PlayerSubtitleState(),
    val appearance: TvAppearanceState = TvAppearanceState(),
    val startDestinations: TvStartDestinationsState = TvStartDestinationsState(),
    val directLaunch: TvDirectLaunchState = TvDirectLaunchState(),
    val startPage: TvStartPageState = TvStartPageState(),
    val deleted: TvDeletedState = TvDeletedState(),
    val updatedAtMs: Long = 0L
)
