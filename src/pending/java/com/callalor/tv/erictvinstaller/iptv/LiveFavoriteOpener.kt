/*
 * Opens a favorited live channel in fullscreen. The stream row is read through LiveStreamLookup on
 * the IO dispatcher. A missing row or one rejected by the favorites visibility state only produces
 * a toast. Otherwise the row is converted to an XtreamStream and its category name is resolved,
 * and both are handed to the fullscreen callback with a fixed source tag.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveFavoriteOpener(
    private val uiState: AppRootUiState,
    private val favoriteVisibilityState: ContentVisibilityState,
    private val streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    private val openLiveFullscreenFromStream: (XtreamStream, String, String?) -> Unit,
    private val liveCategoryNameFromCatalog: suspend (Int?) -> String?,
    private val catalogDao: IptvDao,
    private val liveId: Int
) {
        suspend operator fun invoke() {
            // Only the DAO read is moved to Dispatchers.IO, so the toast and open callbacks run
            // back on the caller's context.
            val liveStream = withContext(Dispatchers.IO) {
                LiveStreamLookup(catalogDao, liveId)()
            }
            when {
                liveStream == null -> uiState.setToast("Chaîne introuvable")
                !ContentVisibilityFilter.isVisible(favoriteVisibilityState, liveStream) -> uiState.setToast("Chaine masquee")
                else -> {
                    val xtreamStream = streamEntityToXtream(ContentType.LIVE, liveStream)
                    // The category id can be null, and the lookup's null result is passed straight
                    // to the opener.
                    val categoryName: String? = liveCategoryNameFromCatalog(liveStream.categoryId)

                    openLiveFullscreenFromStream(
                        xtreamStream,
                        "favorites_general_tv_play",
                        categoryName
                    )
                }
            }
        }

}
