/*
 * Works out how to return to the radio section from a saved last state and which station to resume
 * on entry. buildRadioRestoreRequest turns the saved strings into a category, a stream id and a
 * favorites flag. resolveRadioRestorePlayback looks the stream up in the in-memory list and then
 * in the database. prepareRadioRestorePlayback stops the current session before returning the
 * result, so restoreRadioPlaybackOnEnter calls onStart only after that stop.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val RADIO_SIMPLE_FAVORITES_CATEGORY_ID_HELPER = -24

internal fun buildRadioRestoreRequest(state: TvLastState): RadioRestoreRequest {
    // Any section other than radio, in any letter case, yields an empty request, so nothing is
    // restored.
    val isRadioSection = state.section.equals("radio", ignoreCase = true)
    if (!isRadioSection) {
        return RadioRestoreRequest(
            categoryId = null,
            streamId = null,
            expandFavorites = false,
        )
    }
    // A blank id becomes null. A non-numeric id is kept as text but never marks favorites, because
    // its null int falls back to 0; for example "-2005" gives -2005 <= -2000 and expands
    // favorites, while "abc" does not.
    val requestedCategoryId = state.categoryId.takeIf { it.isNotBlank() }
    val requestedCategoryIdInt = requestedCategoryId?.toIntOrNull()
    val isSimpleFavorites =
        requestedCategoryIdInt == RADIO_SIMPLE_FAVORITES_CATEGORY_ID_HELPER ||
            (requestedCategoryIdInt ?: 0) <= -2000
    // A stream id that fails to parse, or that is 0 or negative, becomes null; for example "0"
    // gives null.
    return RadioRestoreRequest(
        categoryId = requestedCategoryId,
        streamId = state.streamId.toIntOrNull()?.takeIf { it > 0 },
        expandFavorites = isSimpleFavorites,
    )
}

internal suspend fun resolveRadioRestorePlayback(
    streamId: Int?,
    streams: List<XtreamStream>,
    catalogDao: com.callalor.tv.erictvinstaller.iptv.db.IptvDao,
    api: XtreamApi?,
): RadioRestorePlayback? {
    if (streamId == null || streamId <= 0 || api == null) return null
    // The in-memory list wins. The database is queried on the IO dispatcher only when no stream
    // there matches both the id and the RADIO type. Both paths default the container extension to
    // "ts".
    val resolved =
        streams.firstOrNull { it.id == streamId && it.type == ContentType.RADIO }?.let {
            RadioRestorePlayback(
                streamId = it.id,
                name = it.name,
                url = api.buildLiveUrl(it.id, it.containerExtension ?: "ts"),
                logoUrl = it.icon,
                epgChannelId = it.epgChannelId,
                categoryId = it.categoryId,
            )
        } ?: withContext(Dispatchers.IO) { catalogDao.getStreamById("RADIO", streamId) }?.let {
            RadioRestorePlayback(
                streamId = it.id,
                name = it.name,
                url = api.buildLiveUrl(it.id, it.containerExtension ?: "ts"),
                logoUrl = it.icon,
                epgChannelId = it.epgChannelId,
                categoryId = it.categoryId,
            )
        }
    return resolved
}

internal suspend fun prepareRadioRestorePlayback(
    streamId: Int?,
    streams: List<XtreamStream>,
    catalogDao: com.callalor.tv.erictvinstaller.iptv.db.IptvDao,
    api: XtreamApi?,
    session: VlcPlaybackSession,
): RadioRestorePlayback? {
    val resolved =
        resolveRadioRestorePlayback(
            streamId = streamId,
            streams = streams,
            catalogDao = catalogDao,
            api = api,
        ) ?: return null

    // Each call is wrapped separately, so a failure in detach still lets stop run, and errors from
    // either are dropped.
    withContext(Dispatchers.IO) {
        runCatching { session.detach() }
        runCatching { session.stop() }
    }

    return resolved
}

internal suspend fun restoreRadioPlaybackOnEnter(
    streamId: Int?,
    streams: List<XtreamStream>,
    catalogDao: com.callalor.tv.erictvinstaller.iptv.db.IptvDao,
    api: XtreamApi?,
    session: VlcPlaybackSession,
    alreadyPlaying: Boolean,
    onStart: (RadioRestorePlayback) -> Unit,
) {
    // When something is already playing, nothing is resolved or stopped.
    if (alreadyPlaying) return
    val resolved =
        prepareRadioRestorePlayback(
            streamId = streamId,
            streams = streams,
            catalogDao = catalogDao,
            api = api,
            session = session,
        ) ?: return

    onStart(resolved)
}
