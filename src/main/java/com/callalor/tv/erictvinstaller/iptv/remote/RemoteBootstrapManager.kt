package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import com.callalor.tv.erictvinstaller.BuildConfig
import com.callalor.tv.erictvinstaller.iptv.TrailerResolver
import com.callalor.tv.erictvinstaller.iptv.TvUserPreferencesStore
import com.callalor.tv.erictvinstaller.iptv.UserDataScope
import com.callalor.tv.erictvinstaller.iptv.approot.profiledata.resetLocalDataAfterDeviceReset
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The account's start-up exchange (bootstrap.php): the account state the server holds for this
 * client and device (status, message, block reason, versions, default subscription), the trailer
 * proxy, the reset-all-devices version and the profile's TV preferences, applied to the local
 * settings. The tree names the address and the keys; the shape of the answer is this app's own.
 */
object RemoteBootstrapManager {
    /** The proxy address as stored: trimmed, without its trailing slashes. */
    fun normalizeProxyUrl(url: String): String = url.trim().trimEnd('/')

    /** The start-up pull, on the IO dispatcher (RemoteBootstrapManagerPullBootstrapAndPreferences.kt). */
    suspend fun pullBootstrapAndPreferences(context: Context, clientId: String, deviceId: String, profileId: String): Boolean =
        com.callalor.tv.erictvinstaller.iptv.remote.pullBootstrapAndPreferences(context, clientId, deviceId, profileId)

    /** Reads and applies the bootstrap; true when the server answered and it was applied. */
    suspend fun pullBootstrapAndPreferencesInternal(
        context: Context,
        clientId: String,
        deviceId: String,
        profileId: String,
        includePreferences: Boolean,
    ): Boolean {
        val prefs = context.applicationContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val base = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_BOOTSTRAP_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: RemoteConfigPrefs.DEFAULT_BOOTSTRAP_URL
        val url = base + (if (base.contains('?')) "&" else "?") +
            listOf("clientId" to clientId, "deviceId" to deviceId, "profileId" to profileId, "appVersion" to BuildConfig.VERSION_NAME)
                .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val json = runCatching {
            ProfileDataSyncManager.httpClient.newCall(ProfileDataSyncManager.authenticatedRequestBuilder(context, url).get().build())
                .execute().use { response -> if (response.isSuccessful) JSONObject(response.body?.string().orEmpty()) else null }
        }.getOrNull() ?: return false
        if (!json.optBoolean("ok", false)) return false

        // A reset of all devices newer than the one applied here wipes the local data first.
        val resetVersion = RemoteDeviceResetManager.resetVersionFromJson(json.optJSONObject("deviceReset") ?: JSONObject())
        if (resetVersion > prefs.getLong(RemoteConfigPrefs.KEY_REMOTE_DEVICE_RESET_APPLIED_VERSION, 0L)) {
            resetLocalDataAfterDeviceReset(context.applicationContext)
            prefs.edit().putLong(RemoteConfigPrefs.KEY_REMOTE_DEVICE_RESET_APPLIED_VERSION, resetVersion).apply()
        }

        val editor = prefs.edit()
            .putString(RemoteConfigPrefs.KEY_REMOTE_LAST_BOOTSTRAP_JSON, json.toString())
            .putLong(RemoteConfigPrefs.KEY_REMOTE_LAST_BOOTSTRAP_AT_MS, System.currentTimeMillis())
            .putString(RemoteConfigPrefs.KEY_REMOTE_STATUS, json.optString("status"))
            .putString(RemoteConfigPrefs.KEY_REMOTE_MESSAGE, json.optString("message"))
            .putString(RemoteConfigPrefs.KEY_REMOTE_BLOCK_REASON, json.optString("blockReason"))
            .putLong(RemoteConfigPrefs.KEY_REMOTE_GLOBAL_VERSION, json.optLong("globalVersion", 0L))
            .putLong(RemoteConfigPrefs.KEY_REMOTE_CLIENT_VERSION, json.optLong("clientVersion", 0L))
        json.optString("defaultPlaylistId").takeIf { it.isNotBlank() }?.let { editor.putString(RemoteConfigPrefs.KEY_REMOTE_DEFAULT_PLAYLIST_ID, it) }
        json.optJSONObject("trailerProxy")?.let { proxy ->
            proxy.optString("url").takeIf { it.isNotBlank() }?.let { editor.putString(TrailerResolver.PREF_TRAILER_PROXY_URL, normalizeProxyUrl(it)) }
            proxy.optString("token").takeIf { it.isNotBlank() }?.let { editor.putString(TrailerResolver.PREF_TRAILER_PROXY_TOKEN, it) }
        }
        editor.apply()

        // The profile's TV preferences on the server replace older local ones of its scope.
        val remote = json.optJSONObject("preferences")
        if (includePreferences && remote != null) {
            val scope = UserDataScope.forCurrentSubscription(prefs, profileId)
            val root = runCatching { JSONObject(prefs.getString(TvUserPreferencesStore.KEY, null) ?: "{}") }.getOrDefault(JSONObject())
            val profiles = root.optJSONObject("profiles") ?: JSONObject()
            val local = profiles.optJSONObject(scope)
            if (local == null || remote.optLong("updatedAtMs", 0L) > local.optLong("updatedAtMs", 0L)) {
                root.put("clientId", clientId).put("profiles", profiles.put(scope, remote))
                    .put("updatedAtMs", maxOf(root.optLong("updatedAtMs", 0L), remote.optLong("updatedAtMs", 0L)))
                prefs.edit().putString(TvUserPreferencesStore.KEY, root.toString())
                    .putLong("iptv_remote_profile_preferences_last_pull_ms", System.currentTimeMillis()).apply()
            }
        }
        return true
    }
}
