/*
 * Binds the favourite-group toggles to the profile held in the Compose state, reading its value at
 * each call so a profile switch applies without rebuilding this object; each method returns what
 * the store reports.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Toggles dossier / favori radio — wrappers [TvFavoriteGroupsStore] / [RadioUiStore].
 */
class AppRootFavoriteGroupActions(
    private val prefs: SharedPreferences,
    private val activeUserProfileIdState: MutableState<String>,
) {
    fun toggleTvFavoriteGroupMembership(groupName: String, streamId: Int): Boolean =
        TvFavoriteGroupsStore.toggleMembership(prefs, activeUserProfileIdState.value, groupName, streamId)

    fun toggleRadioFavoriteGroupMembership(groupName: String, streamId: Int): Boolean =
        RadioUiStore.toggleMembership(prefs, activeUserProfileIdState.value, groupName, streamId)
}
