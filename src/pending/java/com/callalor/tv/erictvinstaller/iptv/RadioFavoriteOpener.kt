/*
 * Opens a favorited radio stream in fullscreen. It mirrors the live opener: RadioStreamLookup runs
 * on the IO dispatcher, and a missing or hidden row gives a toast. A visible row is converted to
 * an XtreamStream and passed to the fullscreen callback together with the possibly-null API.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RadioFavoriteOpener(
    private val uiState: AppRootUiState,
    private val favoriteVisibilityState: ContentVisibilityState,
    private val openRadioFullscreen: (XtreamStream, XtreamApi?) -> Unit,
    private val streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    private val api: XtreamApi?,
    private val catalogDao: IptvDao,
    private val radioId: Int
) {
        suspend operator fun invoke() {
            // The DAO read is switched to Dispatchers.IO, while the callbacks below run on the
            // caller's context.
            val radioStream = withContext(Dispatchers.IO) {
                RadioStreamLookup(catalogDao, radioId)()
            }
            when {
                radioStream == null -> uiState.setToast("Radio introuvable")
                !ContentVisibilityFilter.isVisible(favoriteVisibilityState, radioStream) -> uiState.setToast("Radio masquee")
                else -> openRadioFullscreen(streamEntityToXtream(ContentType.RADIO, radioStream), api)
            }
        }

}
