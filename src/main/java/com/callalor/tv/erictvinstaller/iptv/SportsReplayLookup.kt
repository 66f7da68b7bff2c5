package com.callalor.tv.erictvinstaller.iptv

/**
 * Data-class equality compares all four fields.
 */
internal data class SportsReplayLookup(
    val error: String?,
    val stream: XtreamStream,
    val program: XtreamCatchupProgram?,
    val groups: List<ReplayDayGroupUi>,
)
