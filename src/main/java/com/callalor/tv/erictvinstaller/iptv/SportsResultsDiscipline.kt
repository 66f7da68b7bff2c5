package com.callalor.tv.erictvinstaller.iptv

/** Discipline proposée par la source. */
data class SportsResultsDiscipline(
    val id: String,
    val label: String,
    val colorArgb: Long,
)
