/*
 * Opens a match replay. It loads the primary channel and its same-category siblings on the IO
 * dispatcher, then passes both to onOpenReplay with a catchup program built for the match.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun replayIndicativeAction(
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    onOpenReplay: (XtreamStream, XtreamCatchupProgram, SportsResultsMatch, List<XtreamStream>) -> Unit,
    startMs: Long,
    match: SportsResultsMatch,
    catalogDao: IptvDao,
    primary: SportsResultsChannelChoice,
    channelChoices: List<SportsResultsChannelChoice>,
) {
    // If the primary channel cannot be loaded, the function returns at once and onOpenReplay is
    // never called.
    val liveEntity = withContext(Dispatchers.IO) {
        replayIndicativeEntity(catalogDao, primary)
    } ?: return
    val replayStream = streamEntityToXtream(ContentType.LIVE, liveEntity)

    val familyStreams = withContext(Dispatchers.IO) {
        replayFamilySearch(channelChoices, primary, catalogDao, liveEntity, streamEntityToXtream)
    }

    // Runs on the caller's context after both IO lookups. The program lasts a fixed three hours
    // from startMs (10,800,000 ms). Its id joins the stream id and the start. A blank match title
    // falls back to the home team's name.
    onOpenReplay(
        replayStream,
        XtreamCatchupProgram(
            id = "sports_results:${replayStream.id}:$startMs",
            title = match.title.ifBlank { match.home.name },
            description = null,
            startMs = startMs,
            endMs = startMs + 3 * 60 * 60 * 1000L,
            hasArchive = true,
        ),
        match,
        familyStreams,
    )
}
