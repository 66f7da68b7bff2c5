package com.callalor.tv.erictvinstaller.iptv

/** Snapshot d'historique : sections, jours demandés et jours disposant d'un document. */
data class SportsResultsHistorySnapshot(
    val dateLabel: String,
    val sections: List<SportsResultsSection>,
    val daysRequested: Int,
    val daysWithDocument: Int,
)
