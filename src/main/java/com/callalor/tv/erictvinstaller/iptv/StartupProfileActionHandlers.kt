/*
 * Bundles the profile callbacks; a long press on a profile passes a String, not the UserProfile.
 */
package com.callalor.tv.erictvinstaller.iptv

data class StartupProfileActionHandlers(
    val onProfileClick: (UserProfile) -> Unit,
    val onProfileLongPress: (String) -> Unit,
    val onAddProfileClick: () -> Unit,
    val onAddProfileLongPress: () -> Unit
)
