/*
 * Marks the series, plus its completion key if one is given, as watched for the profile when all
 * episodes are watched, and otherwise unmarks the series; the callback runs only when a store call
 * reports a change.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal fun updateSeriesWatchedState(
    allEpisodes: List<XtreamSeriesEpisode>,
    allEpisodesWatched: Boolean,
    watchedPrefs: SharedPreferences,
    activeUserProfileId: String,
    favKey: String,
    seriesCompletionKey: String?,
    onWatchedStateChanged: () -> Unit,
) {
    // An empty episode list changes nothing.
    if (allEpisodes.isEmpty()) return
    if (allEpisodesWatched) {
        val seriesWatchedChanged = WatchedStore.markWatched(watchedPrefs, activeUserProfileId, favKey)
        // Both marks always run, so the completion key is saved even when the series mark reports
        // no change.
        val completionChanged = seriesCompletionKey?.let {
            WatchedStore.markWatched(watchedPrefs, activeUserProfileId, it)
        } ?: false
        if (seriesWatchedChanged || completionChanged) {
            onWatchedStateChanged()
        }
    } else if (WatchedStore.unmarkWatched(watchedPrefs, activeUserProfileId, favKey)) {
        onWatchedStateChanged()
    }
}
