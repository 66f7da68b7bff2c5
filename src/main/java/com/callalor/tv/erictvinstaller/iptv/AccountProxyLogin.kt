package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Adresse par défaut du proxy de connexion au compte (réglage `account_proxy_url`). */
internal const val DEFAULT_ACCOUNT_PROXY_URL = "https://accounts.example/iptv-admin/api/account-login.php"

private val accountProxyClient: OkHttpClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
}

/** Identifiant de cet appareil auprès du compte : créé une fois, puis gardé sous `iptv_remote_device_id`. */
internal fun ensureRemoteDeviceId(prefs: SharedPreferences): String {
    prefs.getString(RemoteConfigPrefs.KEY_REMOTE_DEVICE_ID, null)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    val id = UUID.randomUUID().toString()
    prefs.edit().putString(RemoteConfigPrefs.KEY_REMOTE_DEVICE_ID, id).apply()
    return id
}

/** Texte montré pour un échec de connexion : le message du serveur, ou un texte d'erreur réseau. */
internal fun normalizeAccountLoginError(message: String?): String {
    val text = message?.trim().orEmpty()
    return when {
        text.isBlank() -> "Connexion au compte impossible."
        listOf("unable to resolve host", "failed to connect", "timeout", "timed out").any { text.lowercase().contains(it) } ->
            "Serveur de compte injoignable. Vérifiez la connexion Internet."
        else -> text
    }
}

/**
 * Connexion au compte par le proxy : POST JSON `{login, password, deviceId}` avec l'agent
 * utilisateur ; la réponse porte le jeton, l'identifiant client, l'identité et les abonnements
 * (chacun au format des listes enregistrées, `xtream_profiles_json`). Un refus renvoie le message du
 * serveur en échec. Avec [bearer] (le jeton du compte déjà connecté, « Actualiser depuis le
 * compte »), le jeton tient lieu d'identifiants : seul `deviceId` est envoyé.
 */
internal suspend fun loginAccountThroughProxy(
    proxyUrl: String,
    login: String,
    password: String,
    deviceId: String,
    userAgent: String,
    bearer: String? = null
): Result<AccountLoginPayload> = withContext(Dispatchers.IO) {
    runCatching {
        val body = (if (bearer == null) JSONObject().put("login", login).put("password", password) else JSONObject())
            .put("deviceId", deviceId).toString()
        val request = Request.Builder().url(proxyUrl)
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        accountProxyClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!response.isSuccessful || json == null || !json.optBoolean("ok", false)) {
                throw IllegalStateException(json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Connexion refusée (HTTP ${response.code}).")
            }
            parseAccountLoginPayload(json, text)
        }
    }
}

private fun parseAccountLoginPayload(json: JSONObject, rawJson: String): AccountLoginPayload {
    fun text(key: String): String? = if (json.isNull(key)) null else json.optString(key).trim().takeIf { it.isNotEmpty() }
    val array = json.optJSONArray("subscriptions") ?: JSONArray()
    val subscriptions = (0 until array.length()).mapNotNull { i ->
        val source = array.optJSONObject(i) ?: return@mapNotNull null
        XtreamPlaylists.parsePlaylistsJson(JSONArray().put(source).toString()).firstOrNull()
            ?.let { AccountSubscriptionPayload(it, source) }
    }
    return AccountLoginPayload(
        email = text("email").orEmpty(),
        firstName = text("firstName"),
        lastName = text("lastName"),
        phone = text("phone"),
        cp = text("cp"),
        clientId = text("clientId"),
        token = text("token"),
        tokenExpiresAt = text("tokenExpiresAt"),
        subscriptionsAuthoritative = json.optBoolean("subscriptionsAuthoritative", false),
        subscriptions = subscriptions,
        rawJson = rawJson
    )
}
