package com.callalor.tv.erictvinstaller.iptv

/**
 * Private, so it is visible only within this file.
 */
private data class SportEventDayGroup(
    val key: String,
    val label: String,
    val events: List<TvSportsFrSnapshotStore.SportBroadcast>,
)
