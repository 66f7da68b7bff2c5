/*
 * Reloads the playlist's EPG from disk on the IO dispatcher, then refreshes the live fullscreen
 * EPG from the store.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openNowAfterEpgLoad(controller: AppRootLiveActionController, playlistId: String) {
    withContext(Dispatchers.IO) {
        controller.xmlEpgStore.reloadFromDisk(playlistId)
    }
    // Runs only after the reload returns, so the refresh reads the newly loaded store.
    controller.refreshLiveFullscreenEpgFromStore("open_live_fullscreen_from_stream")
}
