package com.callalor.tv.erictvinstaller.iptv

private fun localPrograms(epgStore: XmlTvEpgStore, stream: XtreamStream): List<EpgProgram> {
    // Loads up to 10 programs of the stream's channel from the local EPG store.
    return epgStore.getProgramsForChannel(stream.epgChannelId, stream.name, 10)
}
