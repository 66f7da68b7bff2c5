package com.callalor.tv.erictvinstaller.iptv

/** Résultat de recherche EPG : une entrée = un programme sur une chaîne. */
data class EpgProgramSearchHit(
    val channelId: String,
    val channelName: String?,
    val program: EpgProgram,
)
