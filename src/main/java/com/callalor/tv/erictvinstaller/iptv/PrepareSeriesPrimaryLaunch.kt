/*
 * Works out the series' primary launch decision ahead of time and stores it in a Compose state
 * holder. It refreshes playback data the same way the chooser path does. It passes no preferred
 * episode, so refreshAndResolveSeriesLaunch picks the episode itself.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

internal suspend fun prepareSeriesPrimaryLaunch(
    watchedKeys: Set<String>,
    context: Context,
    dao: UserDao,
    activeUserProfileId: String,
    allPlaybacks: State<List<PlaybackEntity>>,
    allEpisodes: List<XtreamSeriesEpisode>,
    watchedPrefs: SharedPreferences,
    remotePlaybackRefreshRevision: MutableIntState,
    preparedPrimaryLaunch: MutableState<SeriesPlaybackLaunchDecision?>,
) {
    // Stores a null result as is, replacing any earlier decision.
    preparedPrimaryLaunch.value = refreshAndResolveSeriesLaunch(
        watchedKeys = watchedKeys,
        context = context,
        dao = dao,
        activeUserProfileId = activeUserProfileId,
        allPlaybacks = allPlaybacks,
        episodes = allEpisodes,
        watchedPrefs = watchedPrefs,
        remotePlaybackRefreshRevision = remotePlaybackRefreshRevision,
    )
}
