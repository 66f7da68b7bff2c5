/*
 * Pulls remote bootstrap and preference data for a profile on the IO dispatcher. It returns
 * whether that data was applied, along with the stored managed flag and message. With no saved
 * client id, it skips the pull and returns the stored values as they are.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.remote.RemoteBootstrapManager
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteDeviceResetManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runRemoteBootstrapCompat(
    context: Context,
    prefs: SharedPreferences,
    profileId: String
): RemoteBootstrapCompatResult = withContext(Dispatchers.IO) {
    // A missing or whitespace-only client id becomes empty, so the blank check below covers both
    // cases.
    val clientId = prefs.getString("iptv_remote_client_id", null)?.trim().orEmpty()
    if (clientId.isBlank()) {
        return@withContext RemoteBootstrapCompatResult(
            applied = false,
            remoteManaged = prefs.getBoolean("iptv_remote_managed", false),
            message = prefs.getString("iptv_remote_message", "").orEmpty().trim()
        )
    }

    val deviceId = RemoteDeviceResetManager.ensureDeviceId(prefs)
    val applied = RemoteBootstrapManager.pullBootstrapAndPreferences(
        context = context,
        clientId = clientId,
        deviceId = deviceId,
        profileId = profileId
    )
    // On success the managed flag is set, and an existing non-blank message is kept; only a
    // missing or blank message is replaced by the default text.
    if (applied) {
        prefs.edit()
            .putBoolean("iptv_remote_managed", true)
            .putString("iptv_remote_message", prefs.getString("iptv_remote_message", null)?.trim()?.takeIf { it.isNotBlank() } ?: "Compte synchronise.")
            .apply()
    }
    // apply() updates the in-memory preferences at once, so these reads see the values just
    // written.
    RemoteBootstrapCompatResult(
        applied = applied,
        remoteManaged = prefs.getBoolean("iptv_remote_managed", false),
        message = prefs.getString("iptv_remote_message", "").orEmpty().trim()
    )
}
