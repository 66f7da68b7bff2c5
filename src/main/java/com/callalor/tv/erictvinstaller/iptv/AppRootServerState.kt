/*
 * Keeps remote-management status, playlist and server login details, trailer proxy settings and
 * player options as Compose snapshot state, so any composable that reads a property recomposes
 * when it is reassigned. Each constructor argument seeds exactly one private mutableStateOf
 * holder, and each public var reads and writes that holder's value with no validation, conversion
 * or persistence. The constructor values are only starting points: later assignments replace them,
 * and nothing here saves the changes anywhere.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.mutableStateOf

class AppRootServerState(
    initialRemoteManaged: Boolean,
    initialRemoteMessage: String,
    initialPlaylistName: String,
    initialServerUrl: String,
    initialUsername: String,
    initialPassword: String,
    initialUserAgent: String,
    initialTrailerProxyUrl: String,
    initialTrailerProxyToken: String,
    initialPlayerTunnelingEnabled: Boolean,
    initialPlayerVideoCompatMode: PlayerVideoCompatMode
) {
    /**
     * Each setting has its own holder, so recomposition stays fine-grained: reading serverUrl
     * subscribes a composable to that holder alone, not to the other ten.
     */
    private val remoteManagedState = mutableStateOf(initialRemoteManaged)
    private val remoteMessageState = mutableStateOf(initialRemoteMessage)
    private val playlistNameState = mutableStateOf(initialPlaylistName)
    private val serverUrlState = mutableStateOf(initialServerUrl)
    private val usernameState = mutableStateOf(initialUsername)
    private val passwordState = mutableStateOf(initialPassword)
    private val userAgentState = mutableStateOf(initialUserAgent)
    private val trailerProxyUrlState = mutableStateOf(initialTrailerProxyUrl)
    private val trailerProxyTokenState = mutableStateOf(initialTrailerProxyToken)
    private val playerTunnelingEnabledState = mutableStateOf(initialPlayerTunnelingEnabled)
    private val playerVideoCompatModeState = mutableStateOf(initialPlayerVideoCompatMode)

    /**
     * Getters go through .value, so a read inside composition or a snapshot observer is tracked,
     * while a read anywhere else just returns the current value.
     */
    var remoteManaged: Boolean
        get() = remoteManagedState.value
        set(value) { remoteManagedState.value = value }

    var remoteMessage: String
        get() = remoteMessageState.value
        set(value) { remoteMessageState.value = value }

    var playlistName: String
        get() = playlistNameState.value
        set(value) { playlistNameState.value = value }

    var serverUrl: String
        get() = serverUrlState.value
        set(value) { serverUrlState.value = value }

    var username: String
        get() = usernameState.value
        set(value) { usernameState.value = value }

    var password: String
        get() = passwordState.value
        set(value) { passwordState.value = value }

    var userAgent: String
        get() = userAgentState.value
        set(value) { userAgentState.value = value }

    var trailerProxyUrl: String
        get() = trailerProxyUrlState.value
        set(value) { trailerProxyUrlState.value = value }

    var trailerProxyToken: String
        get() = trailerProxyTokenState.value
        set(value) { trailerProxyTokenState.value = value }

    var playerTunnelingEnabled: Boolean
        get() = playerTunnelingEnabledState.value
        set(value) { playerTunnelingEnabledState.value = value }

    /**
     * An assignment replaces the whole enum value, and setting an equal value again does not
     * trigger recomposition under mutableStateOf's default structural equality policy.
     */
    var playerVideoCompatMode: PlayerVideoCompatMode
        get() = playerVideoCompatModeState.value
        set(value) { playerVideoCompatModeState.value = value }
}
