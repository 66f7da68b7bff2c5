/*
 * Passes the credentials to loginAccountThroughProxy along with a device id from
 * ensureRemoteDeviceId(prefs) and a user agent, and returns that call's Result unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal class AccountLoginResultFunction(
    private val proxyUrl: String,
    private val loginValue: String,
    private val passwordValue: String,
    private val prefs: SharedPreferences,
    private val userAgent: String,
) {
    suspend operator fun invoke(): Result<AccountLoginPayload> {
        val deviceId = ensureRemoteDeviceId(prefs)
        // A blank or whitespace-only userAgent is replaced by a fixed default.
        val ua = userAgent.trim().ifBlank { "SampleTV/1.0 (AndroidTV)" }
        return loginAccountThroughProxy(
            proxyUrl,
            loginValue,
            passwordValue,
            deviceId,
            ua
        )
    }
}
