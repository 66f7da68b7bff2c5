/*
 * Resolves new streams of the SERIES type by passing the given callback to resolveNewStreams.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun firstNewSeriesStreams(
    resolveNewStreamsCallback: suspend (ContentType) -> List<XtreamStream>,
): List<XtreamStream> =
    resolveNewStreams(resolveNewStreamsCallback, ContentType.SERIES)
