/*
 * Turns travel mode on or off for one stored playlist. It checks local data first, sends the
 * request through the remote client, then copies the server's answer into local storage. Every
 * step returns a message for the user instead of throwing, so the caller only has to show the
 * returned string.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.DnsRemoteCommand
import com.callalor.tv.erictvinstaller.iptv.remote.PortalNetworkTelemetry
import com.callalor.tv.erictvinstaller.iptv.remote.SubscriptionTravelModeClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SubscriptionTravelModeActions {

    const val MESSAGE_UNKNOWN_SUBSCRIPTION = "Abonnement introuvable sur cet appareil."

    const val MESSAGE_NO_USERNAME =
        "Cet abonnement n'a pas d'identifiant : le mode voyage ne peut pas être modifié."

    suspend fun setTravelMode(
        context: Context,
        prefs: SharedPreferences,
        playlistId: String,
        enabled: Boolean
    ): String {
        // An unknown id stops here, before any network call.
        val playlist = XtreamPlaylists.load(prefs).firstOrNull { it.id == playlistId }
            ?: return MESSAGE_UNKNOWN_SUBSCRIPTION
        // A missing or blank stored client id means the device is not connected.
        val clientId = prefs.getString("iptv_remote_client_id", "")?.trim().orEmpty()
        if (clientId.isBlank()) {
            return "Connectez d'abord votre compte Nordlys Media sur cet appareil."
        }
        val username = playlist.username.trim()
        if (username.isBlank()) {
            return MESSAGE_NO_USERNAME
        }
        val outcome = SubscriptionTravelModeClient.send(
            context,
            clientId,
            playlist.id,
            username,
            enabled
        )
        if (!outcome.ok) {
            return outcome.message
        }
        // The state the server reports is used; if the server sends none, the requested state is
        // assumed to have taken effect.
        val serverState = outcome.travelMode ?: enabled
        // A timestamp is kept only while travel mode is on. Turning it off clears the timestamp,
        // and a missing server time falls back to the current time.
        val serverTimestamp = if (serverState) {
            outcome.travelModeAtMs ?: System.currentTimeMillis()
        } else {
            null
        }
        XtreamPlaylists.setTravelMode(prefs, playlist.id, serverState, serverTimestamp)
        PortalNetworkTelemetry.requestForcedEvaluation(
            if (serverState) "mode voyage active" else "mode voyage desactive"
        )
        // The state report runs on the IO dispatcher, and its failures are swallowed so they
        // cannot change the returned message.
        withContext(Dispatchers.IO) {
            runCatching {
                DnsRemoteCommand.reportStateIfChanged(context.applicationContext, true)
            }
        }
        return outcome.message
    }
}
