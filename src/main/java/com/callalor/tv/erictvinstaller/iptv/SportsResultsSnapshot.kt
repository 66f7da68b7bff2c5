package com.callalor.tv.erictvinstaller.iptv

/**
 * État immuable servi à l'écran de résultats.
 */
data class SportsResultsSnapshot(
    val dateLabel: String,
    val updatedLabel: String,
    val liveCount: Int,
    val sections: List<SportsResultsSection>,
)
