/*
 * Passes the stream, limit and context label to loadLiveEpgWithXtreamFallback and returns its
 * program list unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun loadLiveEpgOrFallback(
    onLoadLiveEpgWithXtreamFallback: suspend (XtreamStream, Int, String) -> List<EpgProgram>,
    st: XtreamStream,
    epgLimit: Int,
    contextLabel: String,
): List<EpgProgram> = loadLiveEpgWithXtreamFallback(onLoadLiveEpgWithXtreamFallback, st, epgLimit, contextLabel)
