/*
 * Suspend function object that loads a live stream's EPG. It passes the stream, EPG number and
 * title unchanged to loadLiveEpgWithXtreamFallback and returns that call's program list.
 */
package com.callalor.tv.erictvinstaller.iptv

private class LiveEpgAction(
    private val state: AppRootRenderLayerHostState
) : suspend (XtreamStream, Int, String) -> List<EpgProgram> {
    override suspend fun invoke(
        stream: XtreamStream,
        epgNum: Int,
        title: String
    ): List<EpgProgram> = state.liveInfoActions.loadLiveEpgWithXtreamFallback(stream, epgNum, title)
}
