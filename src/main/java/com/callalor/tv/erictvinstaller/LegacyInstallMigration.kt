package com.callalor.tv.erictvinstaller

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

/**
 * Migration unifiée des anciennes installations vers l'état stable :
 * - écriture d'un mode DNS explicite « intégré » ;
 * - effacement du drapeau de moteur DNS actif ;
 * - annulation des anciens jobs et alarmes de repli au boot.
 *
 * Le marqueur [LegacyInstallMigrationPolicy.KEY_MARKER] est écrit dans chaque store de préférences
 * une fois le mode écrit, afin de ne pas relancer la migration. Les décisions pures vivent dans
 * [LegacyInstallMigrationPolicy].
 */
object LegacyInstallMigration {

    private const val TAG = "EricTV.Reseau"

    /**
     * Point d'entrée : toute erreur est journalisée et la migration sera retentée au prochain lancement.
     */
    fun runOnce(context: Context) {
        // Falls back to the given context when applicationContext is null, so the migration still
        // runs.
        val app = context.applicationContext ?: context
        runCatching { run(app) }.onFailure {
            // Logging is guarded too, so runOnce never throws to its caller.
            runCatching {
                Log.w(
                    TAG,
                    "Migration unifiée interrompue (${it.javaClass.simpleName} ${it.message}) : "
                        + "nouvel essai au prochain lancement"
                )
            }
        }
    }

    private fun run(app: Context) {
        val stores = prefsStores(app)
        // A marker in either store counts as done. A store that fails to read counts as not done.
        val alreadyDone = stores.any { store ->
            runCatching { store.getBoolean(LegacyInstallMigrationPolicy.KEY_MARKER, false) }
                .getOrDefault(false)
        }
        val plan = LegacyInstallMigrationPolicy.legacyMigrationPlan(
            alreadyDone = alreadyDone,
            storedMode = readStoredMode(stores),
        )
        // True only when the marker was found, because the policy sets both flags from it.
        if (plan.nothingToDo) return

        var modeWritten = false
        if (plan.writeIntegrated) {
            // A thrown error counts as not written, which keeps the marker unset so the migration
            // runs again next launch.
            modeWritten = runCatching {
                DnsResolverMode.writeMode(app, "integre")
            }.getOrDefault(false)
            // Le moteur DNS n'est plus signalé comme actif.
            runCatching { DnsEngineSwitch.forceRunningFalse(app) }
        }

        var jobsFound = 0
        var alarmsFound = 0
        if (plan.cancelScheduled) {
            // Cancellation failures only lower the counts. They never block the marker.
            jobsFound = runCatching { cancelLegacyJobs(app, plan.jobIds) }.getOrDefault(0)
            alarmsFound = runCatching { cancelLegacyAlarms(app, plan.alarmRequestCodes) }.getOrDefault(0)
        }

        // Only the mode write decides the marker. Jobs and alarms are cancelled again on every
        // retry until it is set.
        if (LegacyInstallMigrationPolicy.markDone(modeWritten)) {
            stores.forEach { store ->
                runCatching { store.edit().putBoolean(LegacyInstallMigrationPolicy.KEY_MARKER, true).commit() }
            }
        }

        Log.i(
            TAG,
            LegacyInstallMigrationPolicy.summary(plan, modeWritten, jobsFound, alarmsFound)
        )
    }

    /**
     * Préférences de l'application et, à partir de l'API 24, celles du stockage protégé, sans doublon.
     */
    private fun prefsStores(app: Context): List<SharedPreferences> {
        val plain = runCatching {
            app.getSharedPreferences(LegacyInstallMigrationPolicy.PREFS_INSTALLER, Context.MODE_PRIVATE)
        }.getOrNull()
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching {
                app.createDeviceProtectedStorageContext()
                    .getSharedPreferences(
                    LegacyInstallMigrationPolicy.PREFS_INSTALLER,
                    Context.MODE_PRIVATE
                )
            }.getOrNull()
        } else {
            null
        }
        // distinct() keeps a store once if both lookups yield the same object, so it is not read
        // or marked twice.
        return listOfNotNull(plain, device).distinct()
    }

    private fun readStoredMode(stores: List<SharedPreferences>): String? {
        for (store in stores) {
            val mode = runCatching {
                // A non-string value under this key throws here. It is skipped and the next store
                // is tried.
                if (store.contains("dns_resolver_mode")) {
                    store.getString("dns_resolver_mode", null)
                } else null
            }.getOrNull()
            if (mode != null) return mode
        }
        return null
    }

    /** Annule les jobs donnés et compte ceux qui étaient encore planifiés. */
    @Suppress("DEPRECATION")
    private fun cancelLegacyJobs(app: Context, jobIds: List<Int>): Int {
        val js = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return 0
        var cancelled = 0
        for (id in jobIds) {
            // The count is taken before cancelling. getPendingJob needs API 24, so older releases
            // scan allPendingJobs.
            val wasScheduled = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    js.getPendingJob(id) != null
                } else {
                    js.allPendingJobs.any { it.id == id }
                }
            }.getOrDefault(false)
            // cancel runs even when nothing was found, since cancelling an absent id is harmless.
            if (wasScheduled) cancelled++
            runCatching { js.cancel(id) }
        }
        return cancelled
    }

    /** Annule les PendingIntents de repli au boot encore présents et compte ceux trouvés. */
    private fun cancelLegacyAlarms(app: Context, requestCodes: List<Int>): Int {
        val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return 0
        var found = 0
        for (code in requestCodes) {
            val pending = runCatching {
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this
                // lookup never creates one.
                PendingIntent.getBroadcast(
                    app,
                    code,
                    legacyBootFallbackIntent(app),
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
            }.getOrNull() ?: continue
            found++
            runCatching { am.cancel(pending) }
            runCatching { pending.cancel() }
        }
        return found
    }

    private fun legacyBootFallbackIntent(app: Context): Intent {
        // Action, component and package must match the old intent, or the lookup finds nothing.
        return Intent()
            .setComponent(ComponentName(app.packageName, LegacyInstallMigrationPolicy.LEGACY_BOOT_RECEIVER_CLASS))
            .setAction(LegacyInstallMigrationPolicy.LEGACY_BOOT_FALLBACK_ACTION)
            .setPackage(app.packageName)
    }
}
