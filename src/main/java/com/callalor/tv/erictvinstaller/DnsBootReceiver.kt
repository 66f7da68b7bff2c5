/*
 * On BOOT_COMPLETED or LOCKED_BOOT_COMPLETED, reads the installer preferences, preferring
 * device-protected storage, and starts DnsVpnService in the foreground with the DNS_START action
 * and the stored provider id when DNS and autostart are both on. For the FORMULER_Z device type it
 * only calls DnsAutostartScheduler.apply, which cancels the DNS jobs; on other paths apply is not
 * called here.
 */
package com.callalor.tv.erictvinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat

class DnsBootReceiver : BroadcastReceiver() {

    private companion object {
        const val PREFS_INSTALLER = "erictv_installer"
        const val KEY_DNS_ENABLED = "dns_enabled"
        const val KEY_DNS_AUTOSTART = "dns_autostart"
        const val KEY_DNS_PROVIDER = "dns_provider"

        // Formuler Z: DNS = Prive systeme => ne pas demarrer le VPN DNS
        const val KEY_DEVICE_TYPE = "device_type"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val act = intent?.action
        // A null intent or any other action is ignored.
        if (act != Intent.ACTION_BOOT_COMPLETED && act != Intent.ACTION_LOCKED_BOOT_COMPLETED) return

        // Device-protected storage can be read before the user unlocks, which is why it is
        // consulted first during locked boot.
        val dpCtx = if (Build.VERSION.SDK_INT >= 24) context.createDeviceProtectedStorageContext() else context
        val dpPrefs = dpCtx.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        val cpPrefs = context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)

        fun rb(key: String, def: Boolean): Boolean =
            if (dpPrefs.contains(key)) dpPrefs.getBoolean(key, def) else cpPrefs.getBoolean(key, def)

        fun rs(key: String): String? =
            if (dpPrefs.contains(key)) dpPrefs.getString(key, null) else cpPrefs.getString(key, null)

        // Formuler Z => jamais démarré (DNS privé système)
        val deviceType = rs(KEY_DEVICE_TYPE)
        if (deviceType == "FORMULER_Z") {
            // Le scheduler annule les Jobs; on ne démarre pas le service ici.
            DnsAutostartScheduler.apply(context)
            return
        }

        val dnsEnabled = rb(KEY_DNS_ENABLED, false)
        // Same defaults as the scheduler: DNS off unless saved, autostart on unless saved.
        val dnsAutostart = rb(KEY_DNS_AUTOSTART, true)

        if (!dnsEnabled || !dnsAutostart) {
            return
        }

        val providerId = rs(KEY_DNS_PROVIDER)

        val i = Intent(context, DnsVpnService::class.java).apply {
            action = "com.callalor.tv.erictvinstaller.action.DNS_START"
            // providerId is null when no provider was saved, and the extra then carries null.
            putExtra("provider_id", providerId)
        }

        // Boot => foreground service sur Android 8+
        ContextCompat.startForegroundService(context, i)
    }
}
