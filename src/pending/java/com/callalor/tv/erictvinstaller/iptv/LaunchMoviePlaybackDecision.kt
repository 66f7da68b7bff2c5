/*
 * Decides where a movie starts playing and whether only the current version is used, after first
 * trying to pull remote playback state. If the local playback or watched lookup throws, it falls
 * back to the caller's value. The final choice is delegated to resolveMoviePlaybackLaunch.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import kotlin.coroutines.cancellation.CancellationException

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager

suspend fun launchMoviePlaybackDecision(
    fallbackPlayback: PlaybackEntity?,
    fallbackWatched: Boolean,
    explicitRestart: Boolean,
    requestedCurrentVersionOnly: Boolean,
    context: Context,
    dao: UserDao,
    activeUserProfileId: String,
    key: String,
    watchedPrefs: SharedPreferences
): MoviePlaybackLaunchDecision {
    // Best-effort remote sync; a failure still lets playback start from local data.
    runCatching {
        // A CancellationException is rethrown so that runCatching doesn't swallow coroutine
        // cancellation.
        RemotePlaybackSyncManager.pullBeforePlayback(
            context,
            dao,
            activeUserProfileId
        )
    }.onFailure { if (it is CancellationException) throw it }

    // getOrNull returns null both on failure and when no row exists, so the success flag is passed
    // separately.
    val latest = runCatching { dao.getPlayback(key) }
    val selected = selectMoviePlaybackAfterPull(
        latest.isSuccess,
        latest.getOrNull(),
        fallbackPlayback
    )

    val resolvedWatched = runCatching {
        WatchedStore.isWatched(
            watchedPrefs,
            activeUserProfileId,
            key
        )
    }.getOrDefault(fallbackWatched)

    return resolveMoviePlaybackLaunch(
        selected,
        resolvedWatched,
        explicitRestart,
        requestedCurrentVersionOnly
    )
}
