/*
 * Pairs one stream with its current and next programs, each nullable.
 */
package com.callalor.tv.erictvinstaller.iptv

data class GlobalTvGuideRowUi(
    val channel: XtreamStream,
    val currentProgram: EpgProgram?,
    val nextProgram: EpgProgram?
)
