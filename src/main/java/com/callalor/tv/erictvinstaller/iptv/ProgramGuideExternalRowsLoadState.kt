/*
 * Pairs two row lists with a token of any type; data class equality compares all three.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class ProgramGuideExternalRowsLoadState(
    val rows: List<ProgramGuideRowUi>,
    val sourceRows: List<ProgramGuideRowUi>,
    val requestToken: Any,
)
