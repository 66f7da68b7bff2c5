/*
 * Plays a live channel by its id. Each call launches a coroutine in the given scope that loads the
 * stored stream record on the IO dispatcher, converts it to an XtreamStream and passes it to the
 * playback callback. No callback is made when no record comes back.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LiveStreamPlayer(
    private val scope: CoroutineScope,
    private val onPlayChannel: (XtreamStream) -> Unit,
    private val streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    private val catalogDao: IptvDao
) : (Int) -> Unit {

    override fun invoke(channelId: Int) {
        scope.launch {
            // Une erreur de lecture en base est traitée comme une chaîne introuvable.
            val entity = withContext(Dispatchers.IO) {
                runCatching {
                    catalogDao.getStreamById("LIVE", channelId)
                }.getOrNull()
            }
            // The callback runs in the scope's own context, because withContext switches back once
            // the database read returns.
            if (entity != null) onPlayChannel(streamEntityToXtream(ContentType.LIVE, entity))
        }
    }

}
