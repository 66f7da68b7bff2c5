/*
 * Keeps two JobScheduler jobs, a one-shot kick and a periodic health check, both aimed at
 * DnsAutostartJobService, in step with the stored installer preferences. apply reads dns_enabled,
 * dns_autostart and device_type, taking each from device-protected storage when present there on
 * API 24+ and otherwise from normal storage. It schedules both jobs only when enabled and
 * autostart are both true, and cancels both in every other case, including the FORMULER_Z device
 * type. Scheduling failures are logged, never thrown.
 */
package com.callalor.tv.erictvinstaller

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log

object DnsAutostartScheduler {

    private const val TAG = "DnsAutostartScheduler"

    private const val PREFS_INSTALLER = "erictv_installer"
    private const val KEY_DNS_ENABLED = "dns_enabled"
    private const val KEY_DNS_AUTOSTART = "dns_autostart"
    private const val KEY_DEVICE_TYPE = "device_type"

    // Deux jobs differents
    private const val JOB_ID_KICK = 22001
    /**
     * Fixed IDs let apply run any number of times: scheduling with an existing ID replaces that
     * pending job instead of adding another, and cancel by ID removes it.
     */
    private const val JOB_ID_HEALTH = 22002

    /**
     * Applique la regle:
     * - Formuler Z => aucun job
     * - DNS ON + Autostart ON => schedule (kick + health)
     * - sinon => cancel (kick + health)
     */
    fun apply(context: Context) {
        // If no JobScheduler is returned, apply does nothing and leaves any existing jobs as they
        // are.
        val js: JobScheduler =
            context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return

        // Missing keys give enabled=false and autostart=true, so with no preferences saved no jobs
        // are scheduled, while saving only dns_enabled=true is enough to schedule both.
        val (enabled, autostart) = readEnabledAutostart(context)
        val deviceType = readDeviceType(context)

        // Formuler Z: pas de DNS gere par l'appli
        if (deviceType == "FORMULER_Z") {
            // The device-type check overrides the DNS preferences: even enabled=true and
            // autostart=true end with both jobs cancelled.
            js.cancel(JOB_ID_KICK)
            js.cancel(JOB_ID_HEALTH)
            Log.d(TAG, "Jobs DNS annulés (Formuler Z)")
            return
        }

        val wantJobs = enabled && autostart
        if (wantJobs) {
            scheduleKick(js, context)
            scheduleHealth(js, context)
            Log.d(TAG, "Jobs DNS planifiés (enabled=$enabled, autostart=$autostart)")
        } else {
            js.cancel(JOB_ID_KICK)
            js.cancel(JOB_ID_HEALTH)
            Log.d(TAG, "Jobs DNS annulés (enabled=$enabled, autostart=$autostart)")
        }
    }

    /**
     * A key found in device-protected storage wins even when normal storage holds another value,
     * e.g. false there and true in normal storage reads as false.
     */
    private fun readEnabledAutostart(context: Context): Pair<Boolean, Boolean> {
        val dpCtx = if (Build.VERSION.SDK_INT >= 24) context.createDeviceProtectedStorageContext() else context
        val dpPrefs = dpCtx.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        val cpPrefs = context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)

        fun rb(key: String, def: Boolean): Boolean =
            if (dpPrefs.contains(key)) dpPrefs.getBoolean(key, def) else cpPrefs.getBoolean(key, def)

        val enabled = rb(KEY_DNS_ENABLED, false)
        val autostart = rb(KEY_DNS_AUTOSTART, true)
        return enabled to autostart
    }

    private fun readDeviceType(context: Context): String? {
        val dpCtx = if (Build.VERSION.SDK_INT >= 24) context.createDeviceProtectedStorageContext() else context
        val dpPrefs = dpCtx.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        val cpPrefs = context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        // Gives the same precedence as rb: the device-protected value if the key exists there,
        // otherwise the normal-storage value, otherwise null.
        return dpPrefs.getString(KEY_DEVICE_TYPE, cpPrefs.getString(KEY_DEVICE_TYPE, null))
    }

    /**
     * Job "kick" :
     * - se declenche rapidement si on a du reseau
     * - tente de lancer le service si DNS ON + Autostart ON
     */
    private fun scheduleKick(js: JobScheduler, context: Context) {
        val componentName = ComponentName(context, DnsAutostartJobService::class.java)
        // The job may start 5 s after scheduling at the earliest, and the 30 s override deadline
        // lets it run by then even if no network is available yet.
        val builder = JobInfo.Builder(JOB_ID_KICK, componentName)
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(5_000)
            .setOverrideDeadline(30_000)
        val info = builder.build()

        // Catching here means a failed kick schedule still lets scheduleHealth run.
        val res = runCatching { js.schedule(info) }
        res.onFailure { e -> Log.w(TAG, "Kick job schedule failed", e) }
    }

    /**
     * Job "health" :
     * - periodic (JobScheduler minimum 15 min)
     * - relance periodiquement la verification du service
     */
    private fun scheduleHealth(js: JobScheduler, context: Context) {
        val componentName = ComponentName(context, DnsAutostartJobService::class.java)

        // 15 min minimum côté framework
        val periodMs = 15 * 60 * 1000L

        val builder = JobInfo.Builder(JOB_ID_HEALTH, componentName)
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

        // Android N+ : flex possible
        val info = if (Build.VERSION.SDK_INT >= 24) {
            // 15 min period with 5 min flex: each run falls in the last 5 minutes of its window,
            // so roughly 10 to 15 minutes apart.
            builder.setPeriodic(periodMs, 5 * 60 * 1000L).build() // flex 5 min
        } else {
            // Below API 24 the single-argument form is used, with no flex window.
            builder.setPeriodic(periodMs).build()
        }

        val res = runCatching { js.schedule(info) }
        res.onFailure { e -> Log.w(TAG, "Health job schedule failed", e) }
    }
}
