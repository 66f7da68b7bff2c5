/*
 * Uploads one profile scope's TV preferences, driven by a dirty flag in iptv_prefs: markDirty sets
 * it, and pushIfDue clears it before sending and restores it if a send of a marked change fails.
 * The body is taken from the same stored JSON that the bootstrap pull writes under
 * profiles.<scope>, with the scope derived through UserDataScope.forCurrentSubscription on both
 * sides.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import com.callalor.tv.erictvinstaller.iptv.TvUserPreferencesStore
import com.callalor.tv.erictvinstaller.iptv.UserDataScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends a profile's TV preferences (as [TvUserPreferencesStore] keeps them for its scope) to the
 * account server's tv-preferences.php: POST {clientId, profileId, scope, preferences}.
 * Held back while the profile backup stands deleted on the server.
 */
object TvPreferencesSyncManager {
    private const val TAG = "DemoTV.Sauvegarde"
    /**
     * One flag for the whole install, not one per profile: a mark made for any profile is cleared
     * by the next push of any profile.
     */
    private const val KEY_DIRTY = "iptv_remote_tv_preferences_dirty"

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(SyncDns.boundedFor("preferences-tv"))
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    fun markDirty(context: Context) {
        context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit().putBoolean(KEY_DIRTY, true).apply()
    }

    /**
     * Only writes a log line; it changes no flag.
     */
    fun markResumedAfterDeletionFlag() {
        Log.i(TAG, "preferences TV : envois repris apres la levee du drapeau sauvegarde-effacee")
    }

    /** Sends when marked dirty or [force]d; true when the server took them. */
    suspend fun pushIfDue(context: Context, profileId: String, force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        // Without force, nothing is sent while the flag is clear.
        if (!force && !prefs.getBoolean(KEY_DIRTY, false)) return@withContext false
        if (!prefs.getBoolean(RemoteConfigPrefs.KEY_REMOTE_MANAGED, false) || ProfileDataSyncManager.wasRemotePackageDeleted(context)) {
            return@withContext false
        }
        val clientId = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_CLIENT_ID, "").orEmpty().trim()
        if (clientId.isBlank() || profileId.isBlank()) return@withContext false
        val scope = UserDataScope.forCurrentSubscription(prefs, profileId)
        // wasDirty is read before the clear so that a failed forced push leaves an already-clear
        // flag clear.
        val wasDirty = prefs.getBoolean(KEY_DIRTY, false)
        // The flag is cleared before the request, so a markDirty call made during the send sets it
        // again and that change is not lost.
        prefs.edit().putBoolean(KEY_DIRTY, false).apply()
        // A missing or unreadable store gives null, and an empty preferences object is then sent
        // for the scope.
        val stored = runCatching { JSONObject(prefs.getString(TvUserPreferencesStore.KEY, null).orEmpty()) }.getOrNull()
        val body = JSONObject().put("clientId", clientId).put("profileId", profileId).put("scope", scope)
            .put("preferences", stored?.optJSONObject("profiles")?.optJSONObject(scope) ?: JSONObject())
        val base = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_TV_PREFERENCES_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: RemoteConfigPrefs.DEFAULT_TV_PREFERENCES_URL
        // clientId is carried both in the query string and in the body.
        val url = base + (if (base.contains('?')) "&" else "?") + "clientId=" + java.net.URLEncoder.encode(clientId, "UTF-8")
        val request = ProfileDataSyncManager.authenticatedRequestBuilder(context, url)
            .post(body.toString().toRequestBody(ProfileDataSyncManager.JSON_MEDIA)).build()
        val ok = runCatching { httpClient.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
        // For example, a forced push with a clean flag that fails leaves the flag false; a marked
        // push that fails sets it back to true.
        if (!ok && wasDirty) prefs.edit().putBoolean(KEY_DIRTY, true).apply()
        ok
    }
}
