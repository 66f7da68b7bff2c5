package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Where each section opens (its [TvStartDestination], kept with the profile's TV preferences under
 * `startDestinations`). Only the lookup its callers in the build use is here.
 */
object SectionStartDestinationStore {
    fun destinationFor(destinations: TvStartDestinationsState, type: ContentType): TvStartDestination = when (type) {
        ContentType.LIVE -> destinations.tv
        ContentType.RADIO -> destinations.radio
        ContentType.VOD -> destinations.movies
        ContentType.SERIES -> destinations.series
    }

    /** The profile's section destinations, from its TV preferences (defaults when none are stored). */
    fun load(prefs: SharedPreferences, profileId: String): TvStartDestinationsState =
        TvUserPreferencesStore.load(prefs).profiles[profileId]?.startDestinations ?: TvStartDestinationsState()

    /**
     * The category a live or radio section opens on for the profile's destination: its favourites,
     * last channels, all channels, or the group it names; null when no destination is set or the
     * category is not listed.
     */
    fun resolveLiveRadioArrivalCategoryId(prefs: SharedPreferences, profileId: String, contentType: ContentType, categories: List<XtreamCategory>): Int? {
        val destination = destinationFor(load(prefs, profileId), contentType)
        val radio = contentType == ContentType.RADIO
        val id = when (destination.mode) {
            "favorites" -> if (radio) -20 else -10
            "recent" -> if (radio) -21 else -11
            "all" -> if (radio) -23 else -13
            "group" -> categories.firstOrNull { it.type == contentType && (it.id.toString() == destination.groupId || it.name == destination.groupId) }?.id
            else -> null
        } ?: return null
        return id.takeIf { wanted -> categories.any { it.type == contentType && it.id == wanted } }
    }
}

/**
 * The destination an open choice of the start page window gives: the choice's name as mode; a
 * favourites choice keeps the current group ("group" mode) while that group is still offered.
 */
fun startPageDestinationForChoice(
    choice: StartPageOpenChoice,
    current: TvStartDestination,
    groups: List<Pair<String, String>>
): TvStartDestination =
    if (choice == StartPageOpenChoice.FAVORITES && current.mode == "group" && groups.any { it.first == current.groupId }) current
    else TvStartDestination(mode = choice.name.lowercase())
