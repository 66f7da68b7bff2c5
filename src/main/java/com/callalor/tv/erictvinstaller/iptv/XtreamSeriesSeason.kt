/*
 * Holds one season's number, with optional name and episode count, both defaulting to null.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamSeriesSeason(
    val seasonNumber: Int,
    val name: String? = null,
    val episodeCount: Int? = null,
)
