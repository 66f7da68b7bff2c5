package com.callalor.tv.erictvinstaller.iptv

/** Une équipe d'une rencontre ; colorArgb au format 0xAARRGGBB. */
data class SportsResultsTeam(
    val name: String,
    val colorArgb: Long,
    val score: Int? = null,
    val scoreLabel: String? = null,
    val badgeUrl: String = "",
    val setScores: List<String> = emptyList(),
)
