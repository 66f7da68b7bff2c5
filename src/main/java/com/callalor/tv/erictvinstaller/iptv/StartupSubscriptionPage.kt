package com.callalor.tv.erictvinstaller.iptv

/** One subscription page: its playlist (or orphan page) + the profiles it owns. */
data class StartupSubscriptionPage(val playlistId: String?, val name: String, val profiles: List<UserProfile>, val unavailable: Boolean = false)
