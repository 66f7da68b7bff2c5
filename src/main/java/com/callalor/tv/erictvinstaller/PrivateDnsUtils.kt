package com.callalor.tv.erictvinstaller

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

object PrivateDnsUtils {

    data class State(
        val mode: String,           // "off", "opportunistic", "hostname", or "unknown"
        val hostname: String? = null
    ) {
        /**
         * Only "hostname" mode with a non-blank specifier counts, so "opportunistic" gives false.
         */
        val isEnabled: Boolean get() = mode == "hostname" && !hostname.isNullOrBlank()
    }

    fun readState(context: Context): State {
        return try {
            // An unset mode reads as "off".
            val mode = Settings.Global.getString(context.contentResolver, "private_dns_mode") ?: "off"
            val host = Settings.Global.getString(context.contentResolver, "private_dns_specifier")
            State(mode = mode, hostname = host)
        } catch (_: Throwable) {
            // Any read failure maps to "unknown", which isEnabled treats as disabled.
            State(mode = "unknown")
        }
    }

    /**
     * Tente d'ouvrir l'écran système "Private DNS".
     * - Direct: com.android.settings.connectivity.EditPrivateDnsSettingsActivity
     * - Fallbacks: ACTION_PRIVATE_DNS_SETTINGS → WIRELESS_SETTINGS → SETTINGS
     *
     * Retourne `true` si une intention a été lancée avec succès.
     */
    fun openProviderHostname(context: Context): Boolean {
        val candidates = listOf(
            // Direct
            Intent().apply {
                component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.connectivity.EditPrivateDnsSettingsActivity"
                )
            },
            // Standard action
            Intent("android.settings.PRIVATE_DNS_SETTINGS"),
            // Fallbacks
            Intent("android.settings.WIRELESS_SETTINGS"),
            Intent("android.settings.SETTINGS")
        )

        // Most specific screen first, generic settings last; the first intent that starts wins.
        for (intent in candidates) {
            try {
                // Activity non-Activity context => requis
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return true
            } catch (_: Throwable) {
                // on tente le suivant
            }
        }
        // Reached only when every intent threw.
        return false
    }
}
