/*
 * Starts playback of an episode picked in the series episode chooser. It first refreshes playback
 * data through refreshAndResolveSeriesLaunch, with the picked episode as the preferred one. If no
 * launch decision comes back, it falls back to the cached resume position. It then closes the
 * chooser, sets the trailer-suppression flag and passes the episode and start position to
 * onPlayEpisode.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

internal suspend fun playChooserEpisode(
    episode: XtreamSeriesEpisode,
    onPlayEpisode: (XtreamSeriesEpisode, Long) -> Unit,
    watchedKeys: Set<String>,
    context: Context,
    dao: UserDao,
    activeUserProfileId: String,
    allPlaybacks: State<List<PlaybackEntity>>,
    allEpisodes: List<XtreamSeriesEpisode>,
    watchedPrefs: SharedPreferences,
    remotePlaybackRefreshRevision: MutableIntState,
    showEpisodeChooser: MutableState<Boolean>,
    suppressMainTrailerAfterPlayback: MutableState<Boolean>,
    episodePlaybackMap: Map<Int, PlaybackEntity>,
    chooserPlaybackLaunchPending: MutableState<Boolean>,
) {
    try {
        val refreshedLaunch = refreshAndResolveSeriesLaunch(
            watchedKeys = watchedKeys,
            context = context,
            dao = dao,
            activeUserProfileId = activeUserProfileId,
            allPlaybacks = allPlaybacks,
            episodes = allEpisodes,
            watchedPrefs = watchedPrefs,
            remotePlaybackRefreshRevision = remotePlaybackRefreshRevision,
            preferredEpisodeId = episode.id,
        )
        // Plays the picked episode when no launch decision comes back, or when the decision names
        // an episode id that is missing from allEpisodes.
        val resolvedEpisode = refreshedLaunch?.let { launch ->
            allEpisodes.firstOrNull { it.id == launch.episodeId } ?: episode
        } ?: episode
        // Uses the refreshed decision's position when there is one. Otherwise it reads the cached
        // map and watched keys for the picked episode, not for the resolved one.
        val startPositionMs = refreshedLaunch?.startPositionMs
            ?: episodePlaybackState(
                playbackByEpisodeId = episodePlaybackMap,
                watchedEpisodeIds = watchedKeys,
                episode = episode,
            ).startPositionMs
        showEpisodeChooser.value = false
        suppressMainTrailerAfterPlayback.value = true
        onPlayEpisode(resolvedEpisode, startPositionMs)
    } finally {
        // Sits in finally, so the pending flag is reset even when the refresh or the callback
        // throws.
        chooserPlaybackLaunchPending.value = false
    }
}
