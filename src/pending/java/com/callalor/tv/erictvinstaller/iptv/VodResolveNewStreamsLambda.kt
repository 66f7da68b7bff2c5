package com.callalor.tv.erictvinstaller.iptv

/**
 * Lambda suspend pour lookup « Nouveautés » VOD/SERIES.
 */
internal fun vodResolveNewStreamsLambda(
    resolveNewStreamsCallback: suspend (ContentType) -> List<XtreamStream>,
): suspend (ContentType) -> List<XtreamStream> = { type ->
    resolveNewStreams(resolveNewStreamsCallback, type)
}
