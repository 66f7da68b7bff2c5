/*
 * Resolves a pending stream id into a playable XtreamStream for the app root: replay on the TV
 * section, and live or radio on the home start page. Each function returns null as soon as the
 * section differs, the catalog lookup on the IO dispatcher fails or finds nothing, or the profile
 * and playlist visibility filter hides the entity. Conversion to XtreamStream is left to the
 * supplied streamEntityToXtream callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun appRootPendingReplayPageEffect(
    section: Section,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    catalogDao: IptvDao,
    streamId: Int,
): XtreamStream? {
    if (section != Section.TV) return null
    val entity = withContext(Dispatchers.IO) {
        // Lookup exceptions and missing rows both become null, which ends the function early.
        runCatching { catalogDao.getStreamById("LIVE", streamId) }.getOrNull()
    } ?: return null
    // Only a live entity flagged for catch-up qualifies for replay.
    if (!entity.hasCatchup) return null
    // Visibility settings are loaded fresh from prefs for this profile and playlist on each call.
    val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
    if (!ContentVisibilityFilter.isVisible(visibility, entity)) return null
    // Suspends 400 ms before converting; if the calling coroutine is cancelled during this wait,
    // no stream is returned.
    delay(400)
    return streamEntityToXtream(ContentType.LIVE, entity)
}

internal suspend fun appRootPendingStartPageLiveEffect(
    section: Section,
    buildApiOrNull: () -> XtreamApi?,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    catalogDao: IptvDao,
    streamId: Int,
): XtreamStream? {
    if (section != Section.HOME) return null
    // Only the presence of an API is checked here; the built instance is not kept.
    if (buildApiOrNull() == null) return null
    val entity = withContext(Dispatchers.IO) {
        runCatching { catalogDao.getStreamById("LIVE", streamId) }.getOrNull()
    } ?: return null
    val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
    if (!ContentVisibilityFilter.isVisible(visibility, entity)) return null
    return streamEntityToXtream(ContentType.LIVE, entity)
}

internal suspend fun appRootPendingStartPageRadioEffect(
    section: Section,
    buildApiOrNull: () -> XtreamApi?,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    catalogDao: IptvDao,
    streamId: Int,
): Pair<XtreamStream, XtreamApi>? {
    if (section != Section.HOME) return null
    val api = buildApiOrNull() ?: return null
    val entity = withContext(Dispatchers.IO) {
        runCatching { catalogDao.getStreamById("RADIO", streamId) }.getOrNull()
    } ?: return null
    val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
    if (!ContentVisibilityFilter.isVisible(visibility, entity)) return null
    // An exception from the parental check counts as unprotected, so only a successful true result
    // blocks the radio stream.
    val protectedRadio = runCatching {
        ParentalContentFilter.isRadioProtected(
            prefs,
            activeUserProfileId,
            entity.id,
            entity.categoryId,
        )
    }.getOrDefault(false)
    if (protectedRadio) return null
    val xtream = streamEntityToXtream(ContentType.RADIO, entity)
    // Returns the stream together with the API built at the start of this function.
    return xtream to api
}
