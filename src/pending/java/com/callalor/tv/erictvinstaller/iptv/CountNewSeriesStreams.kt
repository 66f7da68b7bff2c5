package com.callalor.tv.erictvinstaller.iptv

/**
 * Résout les nouveautés de type série via [resolveNewStreams].
 */
suspend fun countNewSeriesStreams(
    resolveNewStreamsCallback: suspend (ContentType) -> List<XtreamStream>,
): List<XtreamStream> = resolveNewStreams(
    resolveNewStreamsCallback,
    ContentType.SERIES,
)
