/*
 * Unhides each given id for the profile and counts how many setHidden calls returned true.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

fun countRestoredHiddenMedia(
    ids: List<Int>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    type: ContentType
): Int {
    return ids.count { id -> MediaCustomGroupStore.setHidden(prefs, activeUserProfileId, type, id, false) }
}
