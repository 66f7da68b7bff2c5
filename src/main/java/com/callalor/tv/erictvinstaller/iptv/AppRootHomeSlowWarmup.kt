/*
 * Prebuilds the home screen in two passes after a short wait. The fast sections are built first,
 * then the slow ones, which receive the fast sections' keys. Work stops early whenever something
 * is playing. On low-RAM Fire TV devices, the slow pass is also held back during the first minute
 * after launch.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import kotlinx.coroutines.delay

internal suspend fun appRootHomeSlowWarmup(
    currentPlaying: State<PlayingItem?>,
    playlistName: String,
    activePlaylistId: String,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    homeWarmupFavorites: List<FavoriteEntity>,
    homeWarmupPlaybacks: List<PlaybackEntity>,
    catalogDao: IptvDao,
    appLaunchElapsedRealtimeMs: Long,
) {
    // Petite attente avant de préchauffer l'accueil.
    delay(850L)
    if (currentPlaying.value != null) return
    // The slow pass gets playlist name and id joined by a double underscore as its playlistName,
    // e.g. "Main" and "42" give "Main__42".
    val sourceStamp = "${playlistName}__${activePlaylistId}"
    val fast = HomeEngine.buildFast(
        prefs,
        activeUserProfileId,
        activePlaylistId,
        homeWarmupFavorites,
        homeWarmupPlaybacks,
        catalogDao,
    )
    val fastKeys = fast.map { it.key }.toSet()
    // Checked again because playback may have started during the fast pass.
    if (currentPlaying.value != null) return
    if (DeviceProfile.isLowRamFireTv()) {
        // Sur Fire TV à RAM modeste, pas de préchauffage lent pendant la première minute après le lancement.
        val slowWarmDelayRemainingMs = remainingColdStartDelayMs(appLaunchElapsedRealtimeMs, 60_000L)
        // When time is still left in the 60 000 ms window, this call skips the slow pass entirely
        // rather than waiting for it.
        if (slowWarmDelayRemainingMs > 0L) return
    }
    HomeEngine.buildSlow(
        prefs = prefs,
        profileId = activeUserProfileId,
        playlistName = sourceStamp,
        playlistId = activePlaylistId,
        favorites = homeWarmupFavorites,
        playbacks = homeWarmupPlaybacks,
        catalogDao = catalogDao,
        existingKeys = fastKeys,
    )
}
