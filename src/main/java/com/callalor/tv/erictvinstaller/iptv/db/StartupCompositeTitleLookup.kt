/*
 * Pairs found StreamMatchRow results with a flag saying whether the lookup finished.
 */
package com.callalor.tv.erictvinstaller.iptv.db

data class StartupCompositeTitleLookup(
    val rows: List<StreamMatchRow>,
    val complete: Boolean
)
