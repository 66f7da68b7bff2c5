package com.callalor.tv.erictvinstaller

import android.app.ActivityManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * JobService (kick) :
 * - applique la regle "DNS ON + Autostart ON" (schedule ou unschedule kick/health)
 * - si DNS ON + Autostart ON -> tente de demarrer DnsVpnService
 *
 * Note Android 8+ :
 * - startForegroundService peut etre bloque selon l'etat.
 * - Si le service ne demarre pas, le job periodique (health) retente plus tard.
 */
class DnsAutostartJobService : JobService() {

    companion object {
        private const val TAG = "DnsAutostartJobService"

        private const val PREFS_INSTALLER = "erictv_installer"
        private const val KEY_DNS_ENABLED = "dns_enabled"
        private const val KEY_DNS_AUTOSTART = "dns_autostart"
        private const val KEY_DEVICE_TYPE = "device_type"
        private const val KEY_DNS_PROVIDER = "dns_provider"
    }

    /**
     * Every path calls jobFinished(params, false) and returns false, so the work finishes inline
     * and a failed run is not retried. Retrying is left to the periodic health job.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        return try {
            // 1) Applique la regle Job schedule / unschedule
            DnsAutostartScheduler.apply(this)

            // 2) Device Protected Storage (au cas ou)
            val dpCtx = if (Build.VERSION.SDK_INT >= 24) createDeviceProtectedStorageContext() else this
            val dpPrefs = dpCtx.getSharedPreferences(PREFS_INSTALLER, MODE_PRIVATE)
            val prefs = getSharedPreferences(PREFS_INSTALLER, MODE_PRIVATE)

            // A key present in device-protected storage wins, even when it holds false or null.
            // Credential-protected prefs are read only when the key is absent there.
            fun rs(key: String): String? =
                if (dpPrefs.contains(key)) dpPrefs.getString(key, null) else prefs.getString(key, null)

            fun rb(key: String, def: Boolean): Boolean =
                if (dpPrefs.contains(key)) dpPrefs.getBoolean(key, def) else prefs.getBoolean(key, def)

            // 3) Formuler Z: pas de DNS gere par l'appli
            val deviceType = rs(KEY_DEVICE_TYPE)
            // This is checked before the enabled flags, so this device type never gets the VPN,
            // whatever the user settings are.
            if (deviceType == "FORMULER_Z") {
                Log.d(TAG, "Formuler Z détecté -> pas de VPN DNS (DNS privé système)")
                jobFinished(params, false)
                return false
            }

            // 4) DNS ON + Autostart ON ?
            val enabled = rb(KEY_DNS_ENABLED, false)
            // A missing autostart key counts as on, so on a fresh install only the enabled flag
            // decides.
            val autostart = rb(KEY_DNS_AUTOSTART, true)

            if (!enabled || !autostart) {
                Log.d(TAG, "DNS désactivé/autostart off -> rien à faire (enabled=$enabled, autostart=$autostart)")
                jobFinished(params, false)
                return false
            }

            // 5) Deja actif ?
            if (isServiceRunning(DnsVpnService::class.java)) {
                Log.d(TAG, "DnsVpnService déjà actif")
                jobFinished(params, false)
                return false
            }

            // 6) Autorisation VPN deja accordee ?
            // prepare() != null => pas autorise
            val prepare = VpnService.prepare(this)
            // A non-null result is the consent Intent, which needs an activity. A job cannot show
            // it, so the app must have been granted VPN consent beforehand.
            if (prepare != null) {
                Log.w(TAG, "Autorisation VPN manquante -> impossible de démarrer au boot sans interaction")
                jobFinished(params, false)
                return false
            }

            // 7) Tentative de start via JobService
            val providerId = rs(KEY_DNS_PROVIDER)
            val i = Intent(this, DnsVpnService::class.java)
                .setAction("com.callalor.tv.erictvinstaller.action.DNS_START")
                .putExtra("provider_id", providerId)

            // A refused foreground start is only logged. The periodic health job tries again
            // later.
            val res = runCatching {
                ContextCompat.startForegroundService(this, i)
                Log.d(TAG, "Tentative de démarrage DNS VPN via JobService (provider=$providerId)")
            }
            res.onFailure { e ->
                Log.w(TAG, "StartForegroundService failed from JobService", e)
            }

            jobFinished(params, false)
            false
        } catch (t: Throwable) {
            Log.e(TAG, "onStartJob crash", t)
            jobFinished(params, false)
            false
        }
    }

    /**
     * Returning true asks JobScheduler to reschedule the job if the system stops it before it
     * finishes.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // This matches by fully qualified class name only.
        val running = am.getRunningServices(Int.MAX_VALUE)!!
        return running.any { it.service.className == serviceClass.name }
    }
}
