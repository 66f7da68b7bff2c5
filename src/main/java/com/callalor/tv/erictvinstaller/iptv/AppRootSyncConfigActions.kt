package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import java.util.concurrent.CancellationException

/** Réglages de synchronisation : vider le cache films et séries de l'abonnement actif. */
internal class AppRootSyncConfigActions(
    private val prefs: SharedPreferences,
    val xtreamRepo: XtreamRepository,
    private val activePlaylistIdState: MutableState<String>,
    private val vodUiSyncMsState: MutableState<Long>,
    private val seriesUiSyncMsState: MutableState<Long>,
) {
    /** Clears the VOD and series rows under the catalogue locks, then their sync stamps; answers a toast. */
    suspend fun clearVodSeriesCache(): String {
        val playlistId = activePlaylistIdState.value.trim()
        if (playlistId.isBlank()) return "Aucun abonnement actif."
        return try {
            removeVodSeriesPrefsLocked(playlistId, this)
            vodUiSyncMsState.value = 0L
            seriesUiSyncMsState.value = 0L
            "Cache films et séries vidé."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            "Impossible de vider le cache : ${e.message.orEmpty()}"
        }
    }

    /**
     * Removes the VOD and series sync state of [playlistId] (scoped stamps, atomic markers, per
     * category stamps) so the next sync downloads them again; answers how many keys were removed.
     */
    fun clearVodSeriesCachePrefs(playlistId: String): Int {
        val keys = prefs.all.keys.filter { key ->
            (key.startsWith("vod_") || key.startsWith("series_")) && key.endsWith("_$playlistId") &&
                ("_last_" in key || "_catalog" in key || "_pending_" in key || "_initial_fallback_" in key)
        }
        prefs.edit().apply { keys.forEach(::remove) }.apply()
        return keys.size
    }
}
