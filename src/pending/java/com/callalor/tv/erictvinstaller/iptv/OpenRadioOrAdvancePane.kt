package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ouvre le lecteur radio fullscreen pour la radio en cours, ou avance d'un niveau si aucune
 * radio n'est encore resolue.
 */
private suspend fun openRadioOrAdvancePane(
    currentRadioId: Int?,
    catalogDao: IptvDao,
    radioApi: XtreamApi,
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    openRadioFullscreen: (XtreamStream, XtreamApi) -> Unit,
    onPaneDepthChange: (Int) -> Unit,
    paneDepth: Int,
) {
    // The catalog lookup runs on the IO dispatcher; currentRadioId may be null.
    val entity = withContext(Dispatchers.IO) { fetchRadioStreamById(catalogDao, currentRadioId) }
    val stream = entity?.let { streamEntityToXtream(ContentType.RADIO, it) }
    if (stream != null) {
        openRadioFullscreen(stream, radioApi)
    } else {
        // Reached only when no stored radio matches the id, so the pane moves one level deeper
        // instead of opening the player.
        onPaneDepthChange(paneDepth + 1)
    }
}
