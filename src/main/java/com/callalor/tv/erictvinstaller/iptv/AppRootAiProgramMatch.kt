/*
 * Bundles a StreamEntity, an EpgProgram, an integer score and a start time in milliseconds.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal data class AppRootAiProgramMatch(
    val stream: StreamEntity,
    val program: EpgProgram,
    val score: Int,
    val startMs: Long
)
