/*
 * Immutable row for one channel: its lookup keys, guide programmes with current and next, plus
 * external listings.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class ProgramGuideRowUi(
    val channel: XtreamStream,
    val channelLookupKeys: Set<String>,
    val programs: List<EpgProgram>,
    val currentProgram: EpgProgram?,
    val nextProgram: EpgProgram?,
    val currentExternal: ExternalTvProgram?,
    val externalPrograms: List<ExternalTvProgram>,
)
