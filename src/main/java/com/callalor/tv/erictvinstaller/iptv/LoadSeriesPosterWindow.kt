/*
 * Passes a poster window request's type, start, count, append flag and sort mode unchanged to the
 * supplied callback.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun loadSeriesPosterWindow(
    loadPosterWindowCallback: suspend (ContentType, Int, Int, Boolean, MediaPosterSortMode) -> Unit,
    type: ContentType,
    start: Int,
    count: Int,
    append: Boolean,
    sortMode: MediaPosterSortMode,
) = loadPosterWindowCallback(type, start, count, append, sortMode)
