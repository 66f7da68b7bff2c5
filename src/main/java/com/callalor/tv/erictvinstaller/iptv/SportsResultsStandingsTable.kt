package com.callalor.tv.erictvinstaller.iptv

/** Classement d'une compétition. */
data class SportsResultsStandingsTable(
    val competitionSlug: String,
    val competitionLabel: String,
    val sportSlug: String,
    val updatedLabel: String,
    val rows: List<SportsResultsStandingsRow>,
)
