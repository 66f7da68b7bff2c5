/*
 * Groups one day's catch-up programs under a display label and day-start time.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ReplayDayGroupUi(
    val dayStartMs: Long,
    val label: String,
    val items: List<XtreamCatchupProgram>
)
