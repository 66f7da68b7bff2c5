/*
 * Bundles an episode reference with its optional playback record, its resume and watched flags,
 * and a finish time in milliseconds.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

private data class FreshEpisodeState(
    val episode: SeriesPlaybackEpisodeRef,
    val playback: PlaybackEntity?,
    val canResume: Boolean,
    val isWatched: Boolean,
    val finishedAtMs: Long,
)
