/*
 * Sends a travel mode ON/OFF request for one subscription to the account server and turns every
 * result into an Outcome with a French message for the user. send reads the app preferences, picks
 * the bearer token and endpoint, builds the JSON payload and posts it through the lazily built
 * shared OkHttp client. parseOutcome then reads the status and body. Any exception thrown during
 * the call is caught and mapped by failureMessage, so send returns an Outcome instead of throwing.
 * Each call that reaches the network ends with one info log line.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import android.content.SharedPreferences
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sends a subscription's travel mode (ON/OFF) to the account server (subscription-travel.php). */
object SubscriptionTravelModeClient {
    /** travelMode/travelModeAtMs: the state the server holds after the request, when it says. */
    data class Outcome(
        val ok: Boolean,
        val httpCode: Int?,
        val serverMessage: String?,
        val message: String,
        val travelMode: Boolean? = null,
        val travelModeAtMs: Long? = null,
    )

    /**
     * Content-Type of every POST body that send builds.
     */
    val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Built on first access and then reused by every send. A server that stalls past the 10 s
     * connect or 15 s read limit raises SocketTimeoutException, which failureMessage turns into
     * its timeout wording.
     */
    val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(SyncDns.boundedFor("mode voyage"))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** The session token, else the account token; null when neither is set. */
    fun resolveBearer(prefs: SharedPreferences): String? =
        prefs.getString(RemoteConfigPrefs.KEY_REMOTE_SESSION_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * A blank or whitespace-only stored URL falls back to the default.
     */
    fun endpointUrl(prefs: SharedPreferences): String =
        prefs.getString(RemoteConfigPrefs.KEY_REMOTE_SUBSCRIPTION_TRAVEL_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: RemoteConfigPrefs.DEFAULT_SUBSCRIPTION_TRAVEL_URL

    fun buildPayload(
        clientId: String,
        subscriptionId: String,
        user: String,
        travelMode: Boolean,
        deviceId: String,
        versionName: String,
        versionCode: Int,
    ): JSONObject = JSONObject()
        .put("clientId", clientId)
        .put("subscriptionId", subscriptionId)
        .put("username", user)
        .put("travelMode", travelMode)
        .put("deviceId", deviceId)
        .put("appVersionName", versionName)
        .put("appVersionCode", versionCode)

    /** Accepted only on a 2xx answer whose JSON says ok; the server's state wins over the request. */
    fun parseOutcome(code: Int, body: String?, travelMode: Boolean): Outcome {
        // A null, empty or non-JSON body gives json = null, which counts as a failure even on a
        // 2xx code.
        val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
        val serverMessage = json?.optString("message")?.trim()?.takeIf { it.isNotBlank() }
        // Both checks must pass: 200 with {"ok":false} fails, and so does 500 with {"ok":true}.
        if (code !in 200..299 || json?.optBoolean("ok", false) != true) {
            // The server's own message wins. Without one, 401 and 403 ask for a reconnect, and any
            // other code gives e.g. "Erreur serveur HTTP 502.".
            val message = serverMessage ?: when (code) {
                401, 403 -> "Compte non autorisé : reconnectez votre compte sur cet appareil."
                else -> "Erreur serveur HTTP $code."
            }
            return Outcome(ok = false, httpCode = code, serverMessage = serverMessage, message = message)
        }
        // The state is null when the key is absent. If the key is present but cannot be read as a
        // boolean, optBoolean falls back to the requested value.
        val state = if (json.has("travelMode")) json.optBoolean("travelMode", travelMode) else null
        // A missing, zero or negative timestamp becomes null.
        val atMs = json.optLong("travelModeAtMs", 0L).takeIf { it > 0L }
        // The message follows the server's state when it gives one. For example, a request for ON
        // answered with travelMode false gives "Mode voyage désactivé.".
        val message = if (state ?: travelMode) "Mode voyage activé." else "Mode voyage désactivé."
        return Outcome(ok = true, httpCode = code, serverMessage = serverMessage, message = message, travelMode = state, travelModeAtMs = atMs)
    }

    /** True for a text worth showing as is: French wording (accents or common French words), not a technical error. */
    fun isFrenchServerMessage(text: String): Boolean {
        val lower = text.trim().lowercase()
        // Any text containing "exception" is treated as technical.
        if (lower.isBlank() || "exception" in lower) return false
        // Word boundaries keep short words from matching inside others: "le" matches in "le
        // compte" but not in "table".
        return lower.any { it in "éèêàâùûôîïç" } || FRENCH_WORDS.any { Regex("\\b$it\\b").containsMatchIn(lower) }
    }

    private val FRENCH_WORDS = listOf("le", "la", "les", "de", "du", "des", "un", "une", "est", "pas", "votre", "impossible")

    /**
     * Other errors show their message, or the class name when the message is null.
     */
    fun failureMessage(e: Throwable): String = when (e) {
        is SocketTimeoutException -> "Le serveur n'a pas répondu à temps. Réessayez."
        is UnknownHostException, is ConnectException -> "Serveur injoignable : vérifiez la connexion Internet."
        else -> "Envoi impossible : ${e.message ?: e.javaClass.simpleName}"
    }

/** Exécute l’envoi (OkHttp) et formate le résultat sans risquer de faire planter l’UI. */
fun send(
    context: Context,
    clientId: String,
    subscriptionId: String,
    user: String,
    travelMode: Boolean,
): SubscriptionTravelModeClient.Outcome {
    // The same prefs file supplies the token, the endpoint URL and the device id.
    val prefs = context.applicationContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    // With no token, send returns before any network call, with httpCode null.
    val bearer = SubscriptionTravelModeClient.resolveBearer(prefs)
        ?: return SubscriptionTravelModeClient.Outcome(
            ok = false, httpCode = null, serverMessage = null,
            message = "Connectez d'abord votre compte Kestrel Media sur cet appareil.",
        )
    // A missing device id is sent as an empty string.
    val deviceId = prefs.getString("iptv_remote_device_id", "")?.trim().orEmpty()
    val body = SubscriptionTravelModeClient.buildPayload(
        clientId,
        subscriptionId,
        user,
        travelMode,
        deviceId,
        "34.94",
        3494,
    )
    val request = Request.Builder()
        .url(SubscriptionTravelModeClient.endpointUrl(prefs))
        .header("Authorization", "Bearer $bearer")
        .header("Accept", "application/json")
        .post(body.toString().toRequestBody(SubscriptionTravelModeClient.JSON_MEDIA))
        .build()
    // Catches any Throwable from execute, body reading or parsing. use closes the response on both
    // paths.
    val result = runCatching {
        SubscriptionTravelModeClient.sharedClient.newCall(request).execute().use { resp ->
            SubscriptionTravelModeClient.parseOutcome(resp.code, resp.body?.string(), travelMode)
        }
    }.getOrElse { e ->
        Log.w(
            "KestrelTV.Voyage",
            "Mode voyage : envoi impossible (${e.message ?: e.javaClass.simpleName})",
        )
        // httpCode null marks a call that got no HTTP answer.
        SubscriptionTravelModeClient.Outcome(
            ok = false, httpCode = null, serverMessage = null,
            message = SubscriptionTravelModeClient.failureMessage(e),
        )
    }
    // On remonte le message renvoyé par le serveur quand il diffère du message déjà affiché.
    val serverNote = result.serverMessage
        ?.takeIf { it != result.message }
        ?.let { " [serveur : ${it.take(200)}]" }.orEmpty()
    // The server note is appended only when the server message differs from the shown message, and
    // it is cut to 200 characters.
    Log.i(
        "KestrelTV.Voyage",
        "Mode voyage ${if (travelMode) "ON" else "OFF"} sub=$subscriptionId -> " +
            (if (result.ok) "ok" else "echec") + " http=${result.httpCode} : ${result.message}$serverNote",
    )
    return result
}
}
