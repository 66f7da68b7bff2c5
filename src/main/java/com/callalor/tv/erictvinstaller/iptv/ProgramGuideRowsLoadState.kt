/*
 * Guide rows, an initial-loading flag and an untyped request token.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class ProgramGuideRowsLoadState(
    val rows: List<ProgramGuideRowUi>,
    val initialLoading: Boolean,
    val requestToken: Any,
)
