package com.callalor.tv.erictvinstaller.iptv

/**
 * One day of the sports-of-the-day row: its key, its label and its broadcasts.
 */
internal data class SportEventDayGroup(
    val key: String,
    val label: String,
    val events: List<TvSportsFrSnapshotStore.SportBroadcast>,
)
