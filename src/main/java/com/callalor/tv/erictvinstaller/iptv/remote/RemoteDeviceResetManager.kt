/*
 * Gathers what the device-reset exchange shares: a JSON media type, one lazily built HTTP client,
 * this install's device id, the reset address and the bearer token. resetVersionFromJson is also
 * read by the bootstrap pull, which wipes local data when the server's version is greater than the
 * one last applied.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject

/** "Reset all devices" of the account (device-reset.php): address, device id, token, answer. */
object RemoteDeviceResetManager {
    val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Built on first use; its DNS lookups go through SyncDns under the "reset" label, with a 10 s
     * connect and a 20 s read timeout.
     */
    val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(SyncDns.boundedFor("reset"))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** This install's device id, made and stored on first use. */
    @Synchronized
    fun ensureDeviceId(prefs: SharedPreferences): String {
        // A stored id that is only whitespace counts as absent; @Synchronized keeps two concurrent
        // first calls from returning different ids.
        prefs.getString(RemoteConfigPrefs.KEY_REMOTE_DEVICE_ID, null)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(RemoteConfigPrefs.KEY_REMOTE_DEVICE_ID, id).apply()
        return id
    }

    /**
     * A blank stored address falls back to DEFAULT_DEVICE_RESET_URL.
     */
    fun endpoint(prefs: SharedPreferences): String =
        prefs.getString(RemoteConfigPrefs.KEY_REMOTE_DEVICE_RESET_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: RemoteConfigPrefs.DEFAULT_DEVICE_RESET_URL

    /** The session token, else the account token. */
    fun authToken(prefs: SharedPreferences): String? =
        prefs.getString(RemoteConfigPrefs.KEY_REMOTE_SESSION_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * A missing or non-numeric version reads as 0, which never exceeds the applied version's
     * default of 0, so no reset follows.
     */
    fun resetVersionFromJson(json: JSONObject): Long = json.optLong("version", 0L)
}
