package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Exécute l’envoi (OkHttp) et formate le résultat sans risquer de faire planter l’UI. */
internal fun subscriptionTravelModeSend(
    context: Context,
    clientId: String,
    subscriptionId: String,
    user: String,
    travelMode: Boolean,
): SubscriptionTravelModeClient.Outcome {
    // The bearer check comes before any request is built, so with no bearer nothing is sent and
    // httpCode stays null.
    val prefs = context.applicationContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    val bearer = SubscriptionTravelModeClient.resolveBearer(prefs)
        ?: return SubscriptionTravelModeClient.Outcome(
            ok = false, httpCode = null, serverMessage = null,
            message = "Connectez d'abord votre compte Kestrel Media sur cet appareil.",
        )
    // A missing device id becomes an empty string and is still put in the payload.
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
    // Any throw, from the network or from parsing, becomes a failed Outcome, so the caller always
    // gets a result.
    val result = runCatching {
        // execute() blocks the calling thread; use closes the response on every path.
        SubscriptionTravelModeClient.sharedClient.newCall(request).execute().use { resp ->
            SubscriptionTravelModeClient.parseOutcome(resp.code, resp.body?.string(), travelMode)
        }
    }.getOrElse { e ->
        Log.w(
            "KestrelTV.Voyage",
            "Mode voyage : envoi impossible (${e.message ?: e.javaClass.simpleName})",
        )
        SubscriptionTravelModeClient.Outcome(
            ok = false, httpCode = null, serverMessage = null,
            message = SubscriptionTravelModeClient.failureMessage(e),
        )
    }
    // On remonte le message renvoyé par le serveur quand il diffère du message déjà affiché.
    val serverNote = result.serverMessage
        ?.takeIf { it != result.message }
        ?.let { " [serveur : ${it.take(200)}]" }.orEmpty()
    // serverNote stays empty when the server text matches message, and is capped at 200
    // characters.
    Log.i(
        "KestrelTV.Voyage",
        "Mode voyage ${if (travelMode) "ON" else "OFF"} sub=$subscriptionId -> " +
            (if (result.ok) "ok" else "echec") + " http=${result.httpCode} : ${result.message}$serverNote",
    )
    return result
}
