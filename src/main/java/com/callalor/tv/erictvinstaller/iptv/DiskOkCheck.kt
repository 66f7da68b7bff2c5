package com.callalor.tv.erictvinstaller.iptv

internal class DiskOkCheck(
    private val actions: AppRootLiveRestoreEffectsActions
) {
    /**
     * Returns whatever reloadFromDisk reports for this playlist's stored EPG.
     */
    suspend fun isDiskOk(playlistId: String): Boolean =
        actions.xmlEpgStore.reloadFromDisk(playlistId)
}
