package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Coche/décoche « groupe ★Nom » : si l'appartenance actuelle à [groupName]
 * (comparaison sans tenir compte de la casse) diffère de [nextMember], délègue
 * la bascule au ViewModel via [toggleTvFavoriteGroupMembership] et renvoie son
 * résultat ; sinon renvoie l'appartenance actuelle.
 */
fun confirmTvGroupMembership(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    stream: XtreamStream,
    nextMember: Boolean,
    toggleTvFavoriteGroupMembership: (String, Int) -> Boolean,
    groupName: String,
): Boolean {
    val wasMember = TvFavoriteGroupsStore.getGroupsForStream(prefs, activeUserProfileId, stream.id)
        .any { it.equals(groupName, ignoreCase = true) }
    // When the state already matches, nothing is toggled, because a toggle would flip it the wrong
    // way.
    if (wasMember == nextMember) return wasMember
    // The toggle's own result is returned, not nextMember.
    return toggleTvFavoriteGroupMembership(groupName, stream.id)
}
