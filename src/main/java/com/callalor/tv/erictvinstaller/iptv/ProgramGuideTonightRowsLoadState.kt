/*
 * Each guide row paired with TonightProgramUi items; the token may be null.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class ProgramGuideTonightRowsLoadState(
    val rows: List<Pair<ProgramGuideRowUi, List<TonightProgramUi>>>,
    val requestToken: Any?,
)
