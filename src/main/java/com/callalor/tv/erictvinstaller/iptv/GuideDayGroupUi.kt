/*
 * Labelled list of programs for one day, keyed by a Long start value.
 */
package com.callalor.tv.erictvinstaller.iptv

data class GuideDayGroupUi(
    val dayStartMs: Long,
    val label: String,
    val items: List<EpgProgram>
)
