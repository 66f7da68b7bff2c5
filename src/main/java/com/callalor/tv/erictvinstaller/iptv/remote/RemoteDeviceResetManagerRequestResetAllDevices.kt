/*
 * Asks the server to reset all devices of the stored remote client, then wipes local data and
 * records the returned reset version. Preconditions come from iptv_prefs. The request posts
 * clientId and deviceId as JSON, with a bearer token when one exists. Any exception from the call
 * or its handling becomes a failed DeviceResetResult carrying the exception message.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.approot.profiledata.resetLocalDataAfterDeviceReset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun requestResetAllDevices(context: Context): DeviceResetResult =
    withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean(RemoteConfigPrefs.KEY_REMOTE_MANAGED, false)) {
            return@withContext DeviceResetResult(false, "Compte distant non actif.")
        }
        val clientId = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_CLIENT_ID, null)?.trim().orEmpty()
        if (clientId.isBlank()) {
            return@withContext DeviceResetResult(false, "Client distant introuvable.")
        }

        val deviceId = RemoteDeviceResetManager.ensureDeviceId(prefs)
        val body = JSONObject()
            .put("clientId", clientId)
            .put("deviceId", deviceId)
        val requestBuilder = Request.Builder()
            .url(RemoteDeviceResetManager.endpoint(prefs))
            .post(body.toString().toRequestBody(RemoteDeviceResetManager.JSON_MEDIA))
        RemoteDeviceResetManager.authToken(prefs)?.let { token ->
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val request = requestBuilder.build()

        // Returning from inside use is allowed because use is inline, and the response is still
        // closed.
        runCatching {
            RemoteDeviceResetManager.sharedClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // An unparsable body yields null instead of throwing, which sends the call to the
                // error branch.
                val json = runCatching { JSONObject(raw) }.getOrNull()
                if (!response.isSuccessful || json == null || !json.optBoolean("ok", false)) {
                    val serverMessage = json?.optString("message")?.takeIf { it.isNotBlank() }
                    // Message order: a non-blank server message, else the trimmed body cut to 220
                    // characters, else a code-based text. An empty 500 reply gives "Erreur serveur
                    // HTTP 500."
                    return@withContext DeviceResetResult(
                        false,
                        serverMessage ?: raw.trim().take(220).ifBlank { "Erreur serveur HTTP ${response.code}." }
                    )
                }
                val version = RemoteDeviceResetManager.resetVersionFromJson(json)
                // Even with ok true, a version of zero or less fails and leaves local data
                // untouched.
                if (version <= 0L) {
                    return@withContext DeviceResetResult(false, "Version reset absente de la réponse serveur.")
                }
                // Local data is wiped before the version is saved; if the wipe throws, the version
                // is not stored.
                resetLocalDataAfterDeviceReset(appContext)
                prefs.edit()
                    .putLong(RemoteConfigPrefs.KEY_REMOTE_DEVICE_RESET_APPLIED_VERSION, version)
                    .apply()
                DeviceResetResult(true, "Reset envoyé à tous les appareils.", version)
            }
        }.getOrElse { throwable ->
            DeviceResetResult(false, throwable.message?.takeIf { it.isNotBlank() } ?: "Erreur reset multi-appareils.")
        }
    }
