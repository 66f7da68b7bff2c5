/*
 * Outcome of loading a category: the streams (with an optional error and poster-update flag), a
 * poster window with its sort mode, or nothing to do.
 */
package com.callalor.tv.erictvinstaller.iptv

sealed interface AppRootLoadStreamsForResult {
    data class Streams(
        val category: XtreamCategory,
        val streams: List<XtreamStream>,
        val error: String? = null,
        val updatePosterState: Boolean = false
    ) : AppRootLoadStreamsForResult

    data class PosterWindow(
        val category: XtreamCategory,
        val mediaSortMode: MediaPosterSortMode
    ) : AppRootLoadStreamsForResult

    data object NoOp : AppRootLoadStreamsForResult
}
