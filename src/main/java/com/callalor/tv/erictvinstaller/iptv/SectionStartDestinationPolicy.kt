package com.callalor.tv.erictvinstaller.iptv

/** Summary label shown when no start destination applies. */
const val START_DESTINATION_DEFAULT_LABEL = "Par défaut"

/**
 * Built-in picker: "+ Favoris" user groups for the section as (id, name) pairs,
 * without blank entries and without duplicate ids.
 */
fun startDestinationGroupChoices(
    profile: TvProfilePreferences,
    type: ContentType
): List<Pair<String, String>> = when (type) {
    // Live takes every favorites group; the other types keep only categories with their own "fav_"
    // id prefix.
    ContentType.LIVE -> profile.favorites.groups.map { it.id to it.name }
    ContentType.RADIO -> profile.radio.categories
        .filter { it.id.startsWith("fav_radio_") }
        .map { it.id to it.name }
    ContentType.VOD -> profile.movies.categories
        .filter { it.id.startsWith("fav_movie_") }
        .map { it.id to it.name }
    ContentType.SERIES -> profile.series.categories
        .filter { it.id.startsWith("fav_series_") }
        .map { it.id to it.name }
    else -> emptyList()
}.filter { it.first.isNotBlank() && it.second.isNotBlank() }
    .distinctBy { it.first }

/** True when a group destination points at a group whose label is an FHD label. */
fun startDestinationIsFhdGroup(
    destination: TvStartDestination,
    groups: List<Pair<String, String>>
): Boolean = destination.mode == "group" &&
        groups.any { it.first == destination.groupId && isLiveFhdLabel(it.second) }

/**
 * Real category id a destination points at (null unless a resolvable group). The
 * category must be of [type], lie in the type's 900-wide id range below its base,
 * and carry the group's name (ignoring case); ambiguous matches give null.
 */
fun resolveStartDestinationGroupCategoryId(
    destination: TvStartDestination,
    type: ContentType,
    groups: List<Pair<String, String>>,
    categories: List<XtreamCategory>
): Int? {
    // Only group mode resolves, and the group name must come from exactly one entry in groups.
    if (destination.mode != "group") return null
    val name = groups.singleOrNull { it.first == destination.groupId }?.second ?: return null
    // Each range runs from base down to base - 899, so LIVE accepts -1000 to -1899; ranges 1000
    // apart never overlap.
    val base = when (type) {
        ContentType.LIVE -> -1000
        ContentType.RADIO -> -2000
        ContentType.VOD -> -3000
        ContentType.SERIES -> -4000
        else -> return null
    }
    // Two same-named categories in range give null instead of picking one.
    return categories.singleOrNull {
        it.type == type &&
            it.id <= base && it.id >= base - 899 &&
            it.name.equals(name, ignoreCase = true)
    }?.id
}

/**
 * Arrival platform index for a VOD/Series platform destination:
 * [firstPlatformIndex] minus the key's position in [knownKeys], when the
 * feature is [enabled] and the key is in [selectedKeys].
 * null → land on the section's own default — every non-platform mode.
 */
fun resolveStartDestinationPlatformIndex(
    destination: TvStartDestination,
    type: ContentType,
    enabled: Boolean,
    selectedKeys: Set<String>,
    knownKeys: List<String>,
    firstPlatformIndex: Int
): Int? {
    // Platform arrival exists only for VOD and Series.
    if (type != ContentType.VOD && type != ContentType.SERIES) return null
    if (destination.mode != "platform" || !enabled) return null
    if (destination.groupId !in selectedKeys) return null
    // With firstPlatformIndex 10 and knownKeys [a, b, c], key c gives 8. A key that is selected
    // but not known gives null.
    val position = knownKeys.indexOf(destination.groupId)
    return if (position >= 0) firstPlatformIndex - position else null
}

/**
 * Mode actually applied on arrival — shared with the summary. A saved mode is
 * effective only when it can apply AND its data is present:
 *  - group → the group id is still among [groups];
 *  - platform → the platform id is still among [platforms];
 *  - recent → only outside VOD/Series;
 *  - continue → only for VOD/Series;
 *  - favorites → always.
 * An ineffective mode gives "".
 */
fun startDestinationEffectiveMode(
    type: ContentType,
    selected: TvStartDestination,
    groups: List<Pair<String, String>>,
    platforms: List<Pair<String, String>> = emptyList()
): String {
    val isVodSeries = type == ContentType.VOD || type == ContentType.SERIES
    // Modes are compared as raw strings; an unknown mode gives "", which the summary shows as the
    // default label.
    return when (selected.mode) {
        "favorites" -> selected.mode
        "recent" -> selected.mode.takeIf { !isVodSeries }.orEmpty()
        "continue" -> selected.mode.takeIf { isVodSeries }.orEmpty()
        "group" -> selected.mode.takeIf { groups.any { it.first == selected.groupId } }.orEmpty()
        "platform" -> selected.mode
            .takeIf { platforms.any { it.first == selected.groupId } }.orEmpty()
        else -> ""
    }
}

/**
 * Goes through the effective mode, so the summary always matches what arrival applies; a removed
 * group or platform shows the default label.
 */
fun startDestinationSummary(
    type: ContentType,
    selected: TvStartDestination,
    groups: List<Pair<String, String>>,
    platforms: List<Pair<String, String>> = emptyList()
): String {
    val mode = startDestinationEffectiveMode(type, selected, groups, platforms)
    // The recent label reads "radios" for every type except LIVE.
    return when (mode) {
        "favorites" -> if (type == ContentType.RADIO) "mes radios favorites" else "mes favoris"
        "recent" -> if (type == ContentType.LIVE) "mes dernières chaînes" else "mes dernières radios"
        "continue" -> "reprendre là où j'en étais"
        "group" -> groups.firstOrNull { it.first == selected.groupId }?.second ?: ""
        // Looked up by key, not by position.
        "platform" -> platforms.firstOrNull { it.first == selected.groupId }?.second ?: ""
        else -> START_DESTINATION_DEFAULT_LABEL
    }
}
