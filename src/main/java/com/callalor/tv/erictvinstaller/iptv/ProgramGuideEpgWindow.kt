/*
 * Holds a guide time range as Long start and end bounds.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ProgramGuideEpgWindow(
    val startMs: Long,
    val endMs: Long
)
