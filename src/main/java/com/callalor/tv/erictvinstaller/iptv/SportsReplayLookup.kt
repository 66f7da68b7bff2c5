package com.callalor.tv.erictvinstaller.iptv

/**
 * Private to this file; data-class equality compares all four fields.
 */
private data class SportsReplayLookup(
    val error: String?,
    val stream: XtreamStream,
    val program: XtreamCatchupProgram?,
    val groups: List<ReplayDayGroupUi>,
)
