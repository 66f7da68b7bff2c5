/*
 * Collects the match's other catchup-capable channels whose catalog category matches the primary
 * live stream, as replay alternatives.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/** Replays directement liĂ©s au canal principal du match (mĂŞme catĂ©gorie). */
internal suspend fun replayFamilySearch(
    channelChoices: List<SportsResultsChannelChoice>,
    primary: SportsResultsChannelChoice,
    catalogDao: IptvDao,
    liveEntity: StreamEntity,
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
): List<XtreamStream> {
    // Only the first five catchup channels other than the primary are looked up, before the
    // category filter, so fewer than five or none may come back. A lookup that fails or finds
    // nothing is dropped.
    return channelChoices
        .filter { it.hasCatchup && it.streamId != primary.streamId }
        .take(5)
        .mapNotNull { choice ->
            runCatching { catalogDao.getStreamById("LIVE", choice.streamId) }.getOrNull()
        }
        .filter { it.categoryId == liveEntity.categoryId }
        .map { streamEntityToXtream(ContentType.LIVE, it) }
}
