package com.callalor.tv.erictvinstaller.iptv

/** Request context for focused identity lookups. */
internal data class StartupFocusedIdentityScope(
    val interest: StartupFocusedIdentityInterest?,
    val enabled: Boolean,
    val playlistId: String,
    val profileId: String,
    val fingerprint: String,
    val revision: Long,
    val credentials: List<String>
)
