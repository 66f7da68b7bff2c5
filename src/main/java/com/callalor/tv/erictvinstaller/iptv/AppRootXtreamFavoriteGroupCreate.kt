/*
 * Creates a named favorite group and adds the given stream to it. The radio store is used for
 * RADIO and the TV store for every other type. Callbacks then refresh the matching side, schedule
 * a profile backup and call onDone, in that order.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

fun appRootCreateStreamFavoriteGroupFromDialog(
    prefs: SharedPreferences,
    profileId: String,
    contentType: ContentType,
    stream: XtreamStream,
    name: String,
    selectedRadioCategoryId: Int?,
    toggleRadioFavoriteGroupMembership: (String, Int) -> Boolean,
    toggleTvFavoriteGroupMembership: (String, Int) -> Boolean,
    onRadioCreated: (Int?) -> Unit,
    onTvCreated: () -> Unit,
    scheduleProfileDataBackup: () -> Unit,
    onDone: () -> Unit
) {
    val groupId = when (contentType) {
        ContentType.RADIO -> RadioUiStore.createGroup(prefs, profileId, name)
        else -> TvFavoriteGroupsStore.createGroup(prefs, profileId, name)
    }
    // On a null or blank id the function returns before any toggle, backup or onDone call.
    if (groupId.isNullOrBlank()) return

    if (contentType == ContentType.RADIO) {
        toggleRadioFavoriteGroupMembership(groupId, stream.id)
        onRadioCreated(selectedRadioCategoryId)
    } else {
        toggleTvFavoriteGroupMembership(groupId, stream.id)
        onTvCreated()
    }
    scheduleProfileDataBackup()
    onDone()
}
