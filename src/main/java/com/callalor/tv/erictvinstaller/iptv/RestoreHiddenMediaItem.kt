/*
 * Unhides one item for the profile by its id and returns the Boolean that setHidden gives back.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

fun restoreHiddenMediaItem(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    type: ContentType,
    item: HiddenMediaItem
): Boolean {
    return MediaCustomGroupStore.setHidden(prefs, activeUserProfileId, type, item.id, false)
}
