/*
 * Returns true when the XMLTV store returns any program for the stream's EPG id and name between
 * the window start and endMs - 1. A null store gives false.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun isXmlGuideAvailable(
    activeEpgStore: XmlTvEpgStore?,
    stream: XtreamStream,
    guideEpgWindow: ProgramGuideEpgWindow,
): Boolean =
    (activeEpgStore?.getProgramsForChannelWindow(
        stream.epgChannelId,
        stream.name,
        guideEpgWindow.startMs,
        guideEpgWindow.endMs - 1,
        1
    ).orEmpty()).isNotEmpty()
