package com.callalor.tv.erictvinstaller.iptv.remote

import com.callalor.tv.erictvinstaller.iptv.UserDataTombstones
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

/**
 * Delta de lecture à envoyer : entrées modifiées et suppressions.
 */
data class PlaybackPushDelta(
    val items: List<PlaybackEntity>,
    val deleted: UserDataTombstones,
)
