/*
 * Gathers the app root's shared state into one holder whose vals are fixed at construction:
 * preferences, two mutexes, feature state objects, Compose mutable states, focus requesters and
 * mutable arrays. Whoever receives the same instance shares these objects, so changes made through
 * them are seen by every other holder.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Although no field can be reassigned, the Array<Job?> and IntArray fields let code holding the
 * bundle replace the stored job or id in place, and the MutableState fields can have their values
 * set.
 */
internal class AppRootBaseStateBundle(
    val prefs: SharedPreferences,
    val startupSyncMutex: Mutex,
    val platformScanMutex: Mutex,
    val isFormulerZDevice: Boolean,
    val accountState: AppRootAccountState,
    val profileData: ProfileDataUiState,
    val uiState: AppRootUiState,
    val tmdbApiKey: String,
    val tmdbState: AppRootTmdbState,
    val uiTuningState: MutableState<UiTuning>,
    val homeBgLiveUrlState: MutableState<String>,
    val homeBgLogoUrlsState: MutableState<List<String>>,
    val appLaunchElapsedRealtimeMs: Long,
    val menuFocusRequester: FocusRequester,
    val groupFocusRequester: FocusRequester,
    val listFocusRequester: FocusRequester,
    val playlistUrlState: MutableState<String>,
    val epgUrlState: MutableState<String>,
    val userProfilesState: MutableState<List<UserProfile>>,
    val activeUserProfileIdState: MutableState<String>,
    val playlistsState: MutableState<List<XtreamPlaylist>>,
    val activePlaylistIdState: MutableState<String>,
    val liveDwellJobRef: Array<Job?>,
    val radioDwellJobRef: Array<Job?>,
    val lastScheduledLiveId: IntArray,
    val lastScheduledRadioId: IntArray,
    val serverState: AppRootServerState
)
