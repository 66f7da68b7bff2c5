package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Construit le PlayingItem du flux live en attente de démarrage automatique.
 *
 * Retourne null si l'API, le flux ou l'URL directe sont indisponibles,
 * ou si le flux est masqué pour le profil et la playlist actifs.
 */
private suspend fun buildPendingLivePlayingItem(
    activeUserProfileId: String,
    activePlaylistId: String,
    buildApiOrNull: () -> XtreamApi?,
    catalogDao: IptvDao,
    prefs: SharedPreferences,
    streamId: Int,
    loadLiveEpgWithXtreamFallback: suspend (XtreamStream, Int, String) -> List<EpgProgram>,
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
): PlayingItem? {
    val api = buildApiOrNull() ?: return null
    val entity = withContext(Dispatchers.IO) { fetchLiveStreamById(catalogDao, streamId) } ?: return null
    val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
    // Hidden streams are rejected before any URL is built, so they never yield an item.
    if (!ContentVisibilityFilter.isVisible(visibility, entity)) return null
    // Without a stored extension, "ts" is used for both the direct URL and the source list.
    val ext = entity.containerExtension ?: "ts"
    val directUrl = api.buildLiveUrl(streamId, ext)
    if (directUrl.isBlank()) return null
    val xtreamEntity = streamEntityToXtream(ContentType.LIVE, entity)
    // An EPG failure does not stop the build; the item keeps an empty preview.
    val previewEpg = runCatching {
        loadLiveEpgWithXtreamFallback(
            xtreamEntity,
            10,
            "pending_live_startup",
        )
    }.getOrElse { emptyList() }
    // A failure here likewise leaves an empty source list.
    val availableSources = runCatching {
        api.buildLiveSources(streamId, ext, forCast = false)
    }.getOrElse { emptyList() }
    return PlayingItem(entity.name, directUrl, previewEpg, availableSources = availableSources)
}
