/*
 * Carries what playback of one item needs: the title and stream URL, plus optional guide entries,
 * content and series identifiers, an episode queue, artwork and synopsis, replay and timeshift
 * positions, alternative sources, subtitle lookup keys and hints. Only title and url lack
 * defaults; every other property defaults to empty, null, zero or false.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * As a data class, copy() yields a changed item, such as one with another startPositionMs, and
 * equality compares every property, lists included.
 */
data class PlayingItem(
    val title: String,
    val url: String,
    val epg: List<EpgProgram> = emptyList(),
    val contentKey: String? = null,
    val contentType: String? = null,
    val contentId: Int? = null,
    val seriesId: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeQueue: List<XtreamSeriesEpisode> = emptyList(),
    val posterUrl: String? = null,
    val synopsisText: String? = null,
    val addedAtMs: Long = 0L,
    val releaseDate: String? = null,
    val startPositionMs: Long = 0L,
    val replayUrlBasePositionMs: Long? = null,
    val replayProgramStartMs: Long? = null,
    val replayProgramListUrl: String? = null,
    val replayProgramKey: String? = null,
    val timeshiftMediaPositionMs: Long? = null,
    val expectedDurationMs: Long? = null,
    val sources: List<PlaybackSource> = emptyList(),
    val preferCompatPlayer: Boolean = false,
    val subtitleSearchTitle: String? = null,
    val subtitleTmdbId: Int? = null,
    val subtitleImdbId: String? = null,
    val playbackQualityHint: String? = null,
    val playbackBlockMessage: String? = null
)
