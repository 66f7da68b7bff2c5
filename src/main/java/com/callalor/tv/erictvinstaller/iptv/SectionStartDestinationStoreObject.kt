package com.callalor.tv.erictvinstaller.iptv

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
