/*
 * Plays a live channel by stream id. It loads the catalog entity on the IO dispatcher, converts it
 * to a live stream, and hands it to onPlayChannel.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun watchIndicativeAction(
    onPlayChannel: (XtreamStream) -> Unit,
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    catalogDao: IptvDao,
    streamId: Int,
) {
    val liveEntity = withContext(Dispatchers.IO) {
        watchIndicativeEntity(catalogDao, streamId)
    }
    // A lookup that fails or finds nothing gives null, so nothing plays and no error is shown.
    if (liveEntity != null) {
        onPlayChannel(streamEntityToXtream(ContentType.LIVE, liveEntity))
    }
}
