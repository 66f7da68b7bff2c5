/*
 * Active profile and playlist ids, with all known profiles and playlists.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppConfigSnapshot(
    val activeUserProfileId: String,
    val userProfiles: List<UserProfile>,
    val activePlaylistId: String,
    val playlists: List<XtreamPlaylist>
)
