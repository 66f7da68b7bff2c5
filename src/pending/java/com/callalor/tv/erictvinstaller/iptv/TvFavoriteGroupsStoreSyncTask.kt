package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.delay

// Attend 150 ms, puis synchronise seulement si aucune demande plus récente n'a été planifiée.
internal suspend fun syncAfterDelay(generation: Long, prefs: SharedPreferences, profileId: String) {
    delay(150)
    // Any change to syncGeneration during the delay makes this call return without syncing.
    if (generation != TvFavoriteGroupsStore.syncGeneration.get()) return
    TvFavoriteGroupsStore.syncToUnifiedStore(prefs, profileId)
}
