/*
 * Immutable record tying a series id to its poster, entry and details.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class SimilarSeriesBackEntry(
    val seriesId: Int,
    val posterUrl: String?,
    val entry: PosterEntry?,
    val details: XtreamSeriesDetails,
)
