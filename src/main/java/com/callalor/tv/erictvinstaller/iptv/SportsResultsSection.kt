package com.callalor.tv.erictvinstaller.iptv

/**
 * Une rubrique de l'index regroupant les matchs d'une compétition ;
 * [disciplineId] sert au filtre de discipline.
 */
data class SportsResultsSection(
    val id: String,
    val disciplineId: String,
    val sportName: String,
    val competition: String,
    val accentArgb: Long,
    val matches: List<SportsResultsMatch>,
    val extraCount: Int,
    val competitionSlug: String = "",
)
