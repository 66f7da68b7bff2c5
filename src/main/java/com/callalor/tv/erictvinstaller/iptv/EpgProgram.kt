package com.callalor.tv.erictvinstaller.iptv

/** Programme EPG simplifié. */
data class EpgProgram(
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val description: String? = null,
)
