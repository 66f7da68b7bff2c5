/*
 * Zaps fullscreen to a live channel fetched from the catalog by id. It returns silently when no
 * row exists. When the visibility filter hides the channel, it removes the channel from recent
 * history and shows a toast instead.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun zapLiveChannelFromCatalog(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    streamId: Int,
    uiState: AppRootUiState,
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    liveCategoryNameFromCatalog: suspend (Int?) -> String,
    catalogDao: IptvDao,
    onZapFullscreenToChannelWithAdultGuard: (XtreamStream, String, Boolean) -> Unit

) {
    val entity = withContext(Dispatchers.IO) {
        catalogDao.getStreamById("LIVE", streamId)
    } ?: return
    val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
    if (!ContentVisibilityFilter.isVisible(visibility, entity)) {
        RecentlyPlayedStore.remove(
            prefs,
            activeUserProfileId,
            ContentType.LIVE,
            streamId,
            activePlaylistId
        )
        uiState.toast = "Chaine masquee"
        return
    }

    // Only a visible channel reaches this point. It is converted and its category name resolved,
    // then both go with true and the callback to zapFullscreenToChannelWithAdultGuard.
    val stream = streamEntityToXtream(ContentType.LIVE, entity)
    val categoryName = liveCategoryNameFromCatalog(entity.categoryId)
    zapFullscreenToChannelWithAdultGuard(
        onZapFullscreenToChannelWithAdultGuard,
        stream,
        categoryName,
        true,
    )
}
