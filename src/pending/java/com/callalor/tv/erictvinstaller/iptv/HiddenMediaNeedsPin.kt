/*
 * Checks whether any id maps to a protected parental target for the profile and stops at the first
 * match. An empty list gives false.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

fun hiddenMediaNeedsPin(
    ids: List<Int>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    type: ContentType
): Boolean {
    return ids.any { id ->
        ParentalControlManager.isProtected(
            prefs,
            activeUserProfileId,
            hiddenMediaParentalTarget(type, id, id.toString())
        )
    }
}
