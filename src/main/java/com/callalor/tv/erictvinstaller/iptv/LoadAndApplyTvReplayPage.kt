/*
 * Fetches a channel's catch-up rows and groups them by day on the IO dispatcher. It then writes
 * the result to playbackState only if the request is still current.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppRootReplayActions.loadAndApplyTvReplayPage(
    replayLoadToken: Int,
    replayChannelId: Int,
    api: XtreamApi,
    stream: XtreamStream
) {
    val (loadError, dayGroups) =
        withContext(Dispatchers.IO) {
            val (loadError, rows) = api.getCatchupPrograms(stream.id)
            loadError to buildReplayDayGroups(rows, stream.catchupDays)
        }
    // A newer openTvReplayPage call has raised the generation, so this result is stale and
    // dropped.
    if (playbackState.tvReplayLoadGeneration != replayLoadToken) return
    // Drops the result if the channel was cleared or changed in the meantime. Clearing does not
    // touch the generation, so this check catches it.
    if (playbackState.tvReplayChannel?.id != replayChannelId) return
    playbackState.tvReplayDayGroups = dayGroups
    // The loader's error wins. With no error and zero day groups, a "no replay" message is shown
    // instead.
    playbackState.tvReplayError =
        loadError ?: if (dayGroups.isEmpty()) "Aucun replay disponible pour cette chaîne." else null
    playbackState.tvReplayLoading = false
}
