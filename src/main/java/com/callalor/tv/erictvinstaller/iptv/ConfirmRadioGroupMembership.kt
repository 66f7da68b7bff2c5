/*
 * Brings a stream's membership in a named radio favourite group to the wanted state, and toggles
 * only when the stored state differs from it.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.confirmRadioGroupMembership(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    groupName: String,
    stream: XtreamStream,
    nextMember: Boolean,
    toggleRadioFavoriteGroupMembership: (String, Int) -> Boolean
): Boolean {
    val isInGroup = RadioUiStore.isInGroup(prefs, activeUserProfileId, groupName, stream.id)
    // For example, in the group with nextMember false, the toggle runs and its result is returned;
    // already out, it returns false untouched.
    return if (isInGroup != nextMember) {
        toggleRadioFavoriteGroupMembership(groupName, stream.id)
    } else {
        isInGroup
    }
}
