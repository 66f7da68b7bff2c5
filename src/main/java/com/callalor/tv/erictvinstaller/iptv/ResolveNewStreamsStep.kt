/*
 * Returns the stream list that the supplied callback produces for the given content type,
 * unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun resolveNewStreamsStep(
    resolveNewStreamsCallback: suspend (ContentType) -> List<XtreamStream>,
    type: ContentType,
): List<XtreamStream> =
    resolveNewStreamsCallback(type)
