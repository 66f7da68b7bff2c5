/*
 * Logs into the account through the proxy with the device id kept in preferences and the server's
 * user agent, falling back to a default agent when it is blank.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun applyAccountLoginResult(
    proxyUrl: String,
    loginValue: String,
    accountPasswordInput: String,
    actions: AppRootProfilePlaylistActions
): Result<AccountLoginPayload> {
    val deviceId = ensureRemoteDeviceId(actions.prefs)
    val userAgent = actions.serverState.userAgent.trim().ifBlank { "EricTV/1.0 (AndroidTV)" }
    return loginAccountThroughProxy(
        proxyUrl,
        loginValue,
        accountPasswordInput,
        deviceId,
        userAgent
    )
}
