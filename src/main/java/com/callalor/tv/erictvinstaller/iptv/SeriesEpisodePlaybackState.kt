package com.callalor.tv.erictvinstaller.iptv

/**
 * Playback state of one episode (chooser cards, chooser launch). Ms fields hold milliseconds.
 */
internal data class SeriesEpisodePlaybackState(
    val progress: Float,
    val positionMs: Long,
    val durationMs: Long,
    val startPositionMs: Long,
    val canResume: Boolean,
    val isWatched: Boolean
)

/**
 * State of an episode from its saved playback row: watched by [fallbackWatched] (the watched store's
 * mark), resumable from its position unless watched or barely started ([VodRelaunchRules.skipResumeSeek]).
 */
internal fun buildSeriesEpisodePlaybackState(
    playback: com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity?,
    fallbackWatched: Boolean,
): SeriesEpisodePlaybackState {
    val positionMs = playback?.positionMs?.coerceAtLeast(0L) ?: 0L
    val durationMs = playback?.durationMs?.coerceAtLeast(0L) ?: 0L
    val canResume = !fallbackWatched && positionMs > 0L && !VodRelaunchRules.skipResumeSeek(positionMs)
    return SeriesEpisodePlaybackState(
        progress = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
        positionMs = positionMs,
        durationMs = durationMs,
        startPositionMs = if (canResume) positionMs else 0L,
        canResume = canResume,
        isWatched = fallbackWatched,
    )
}

/** [buildSeriesEpisodePlaybackState] of [episode], watched when its key ("ep:<id>") is in [watchedEpisodeIds]. */
internal fun episodePlaybackState(
    playbackByEpisodeId: Map<Int, com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity>,
    watchedEpisodeIds: Set<String>,
    episode: XtreamSeriesEpisode,
): SeriesEpisodePlaybackState = buildSeriesEpisodePlaybackState(
    playback = playbackByEpisodeId[episode.id],
    fallbackWatched = SeriesProgressStore.episodeContentKey(episode.id) in watchedEpisodeIds,
)
