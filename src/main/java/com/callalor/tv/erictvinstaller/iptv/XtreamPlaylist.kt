/*
 * Immutable record of one Xtream account's server, login, validity window and travel-mode
 * settings.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Only id, name, server, username and password have no defaults and must be given.
 */
data class XtreamPlaylist(
    val id: String,
    val profileId: String = "",
    val name: String,
    val rawName: String = "",
    val server: String,
    val username: String,
    val password: String,
    val userAgent: String? = null,
    val startAtMs: Long? = null,
    val expiresAtMs: Long? = null,
    val active: Boolean = true,
    val travelMode: Boolean? = null,
    val travelModeAtMs: Long? = null,
    val travelCountry: String? = null
)
