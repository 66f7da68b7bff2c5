/*
 * Maps profile keys to preferences for one client id, with update time.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvUserPreferences(
    val clientId: String = "",
    val profiles: Map<String, TvProfilePreferences> = emptyMap(),
    val updatedAtMs: Long = 0L,
)
