/*
 * Runs the cleanup steps that UpdateHousekeepingPolicy picks, all against the same "iptv_prefs"
 * preferences. At launch, runAfterUpdateIfDue gathers the stored version code, the install and
 * update times, whether an account token exists and whether fullscreen playback is active, then
 * passes them to the policy's decision. Both entry points share the run loop. That loop hands each
 * step to runStep, catches its failures and returns a Report whose lines hold one result per step.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.callalor.tv.erictvinstaller.BuildConfig
import com.callalor.tv.erictvinstaller.EricTvInstallerApp
import com.callalor.tv.erictvinstaller.iptv.UpdateHousekeepingPolicy.Step
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import kotlin.jvm.internal.Ref

/**
 * Exécute le nettoyage de [UpdateHousekeepingPolicy] : une fois par version au lancement
 * ([runAfterUpdateIfDue]) et pour « Remettre l'application à neuf » ([runFull], via [FactoryRefresh]).
 * Les étapes suivent l'ordre de la politique ; un échec n'arrête pas les suivantes, une étape
 * budgétée est sautée une fois le budget dépassé.
 */
object UpdateHousekeeping {

    private const val TAG = "EricTV.Nettoyage"

    data class Report(val durationMs: Long, val failures: Int, val skipped: Int, val lines: List<String>)

    /** Au lancement : applique la décision de [UpdateHousekeepingPolicy.decide] pour la version en cours. */
    suspend fun runAfterUpdateIfDue(context: Context) {
        val app = context.applicationContext
        val prefs = prefs(app)
        /**
         * If the package info can't be read, both install times fall back to 0.
         */
        val info = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()
        /**
         * The stored version code is null when the key was never written, so "never recorded"
         * stays distinct from a stored 0.
         */
        val decision = UpdateHousekeepingPolicy.decide(
            storedVersionCode = prefs.getInt(UpdateHousekeepingPolicy.KEY_LAST_VERSION_CODE, 0)
                .takeIf { prefs.contains(UpdateHousekeepingPolicy.KEY_LAST_VERSION_CODE) },
            currentVersionCode = BuildConfig.VERSION_CODE,
            installedBefore = UpdateHousekeepingPolicy.installedBefore(
                info?.firstInstallTime ?: 0L, info?.lastUpdateTime ?: 0L,
                !prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null).isNullOrBlank()
            ),
            playbackActive = PlaybackActivityGate.fullscreenPlaybackActive,
        )
        Log.i(TAG, decision.reason)
        /**
         * Any other decision writes nothing, so the stored version code stays as it was.
         */
        when (decision) {
            is UpdateHousekeepingPolicy.Decision.Run -> run(app, decision.steps, decision.reason)
            is UpdateHousekeepingPolicy.Decision.RecordOnly -> recordVersion(prefs)
            else -> Unit
        }
    }

    /** Toutes les étapes de [UpdateHousekeepingPolicy.stepsFor] ([strong] : liste des chaînes, films et séries remise à zéro). */
    suspend fun runFull(context: Context, strong: Boolean, reason: String): Report =
        run(context.applicationContext, UpdateHousekeepingPolicy.stepsFor(strong), reason)

    /** Retire les clés fortes de catalogue ([UpdateHousekeepingPolicy.strongCatalogStateKeys]) ; renvoie leur nombre. */
    fun clearStrongCatalogState(prefs: SharedPreferences, playlistIds: List<String>): Int {
        val keys = UpdateHousekeepingPolicy.strongCatalogStateKeys(prefs.all.keys, playlistIds)
        // commit writes before returning, so the keys are already gone when the count is returned.
        prefs.edit().apply { keys.forEach(::remove) }.commit()
        return keys.size
    }

    private suspend fun run(app: Context, steps: List<Step>, reason: String): Report {
        val startedAt = System.currentTimeMillis()
        var failures = 0
        var skipped = 0
        val lines = mutableListOf<String>()
        for (step in steps) {
            // The budget counts from the start of this run, and only budgeted steps check it.
            // Steps without the flag always run, even after the budget is spent.
            if (step.budgeted && UpdateHousekeepingPolicy.budgetExceeded(startedAt, System.currentTimeMillis())) {
                skipped++
                lines += "${step.label} : sautée (temps écoulé)"
                continue
            }
            // Each step runs in its own runCatching, so a thrown exception adds one failure and a
            // line with its message, and the loop moves on to the next step.
            runCatching { runStep(app, prefs(app), step) }
                .onSuccess { lines += "${step.label} : $it" }
                .onFailure { failures++; lines += "${step.label} : échec (${it.message})" }
        }
        Log.i(TAG, "nettoyage ($reason) : ${lines.joinToString(" | ")}")
        // The duration covers every step, including skipped ones.
        return Report(System.currentTimeMillis() - startedAt, failures, skipped, lines)
    }

    private suspend fun runStep(app: Context, prefs: SharedPreferences, step: Step): String = when (step) {
        Step.LIVE_ENGINE_OVERRIDE -> "${LiveEngineOverride.clearAll(app, "nettoyage")} chaîne(s)"
        Step.CHANNEL_VOLATILE_STATES -> {
            // Only keys that start with one of the volatile channel prefixes are removed.
            val keys = prefs.all.keys.filter { key -> UpdateHousekeepingPolicy.VOLATILE_CHANNEL_STATE_PREFIXES.any(key::startsWith) }
            prefs.edit().apply { keys.forEach(::remove) }.apply()
            "${keys.size} clé(s)"
        }
        Step.CATALOG_DATABASE_RESET -> {
            // These holders let resetCatalogWithTimeout fill in its counts and whether the reset
            // took place.
            val purged = Ref.IntRef()
            val removedKeys = Ref.IntRef()
            val performed = Ref.BooleanRef()
            resetCatalogWithTimeout(XtreamPlaylists.load(prefs).map { it.id }, purged, removedKeys, prefs, performed, app)
            // If the reset did not complete, check throws "délai dépassé", which run records as a
            // failure.
            check(performed.element) { "délai dépassé" }
            "${purged.element} liste(s), ${removedKeys.element} clé(s)"
        }
        Step.CATALOG_RELOAD -> {
            val now = System.currentTimeMillis()
            val ids = XtreamPlaylists.load(prefs).map { it.id }
            prefs.edit().apply {
                // Each playlist and catalog prefix pair is marked pending with the same timestamp,
                // and its serial goes up by one. For example, a stored serial of 4 becomes 5, and
                // a missing serial becomes 1.
                for (id in ids) for (prefix in UpdateHousekeepingPolicy.CATALOG_PREFIXES) {
                    val keys = UpdateHousekeepingPolicy.catalogReloadKeys(prefix, id)
                    putBoolean(keys.pending, true)
                    putLong(keys.requestedAt, now)
                    putLong(keys.serial, prefs.getLong(keys.serial, 0L) + 1)
                }
            }.apply()
            "${ids.size} abonnement(s)"
        }
        // The image loader is cleared only if it already exists. The count includes only cache
        // entries whose recursive delete returned true.
        Step.FILE_CACHES -> {
            (app as? EricTvInstallerApp)?.peekCreatedImageLoader()?.run { memoryCache?.clear(); diskCache?.clear() }
            // Le dossier des images reste à Coil, vidé ci-dessus.
            "${app.cacheDir.listFiles().orEmpty().filter { it.name != "image_cache" }.count { it.deleteRecursively() }} élément(s)"
        }
        // The result is the number of bytes the truncation freed.
        Step.TECH_LOG -> "${TechLogMirror.truncateIfOversized(app, UpdateHousekeepingPolicy.JOURNAL_MAX_BYTES, UpdateHousekeepingPolicy.JOURNAL_KEEP_BYTES)} octet(s) libéré(s)"
        // The result is the version code that was just stored.
        Step.RECORD_VERSION -> { recordVersion(prefs); "${BuildConfig.VERSION_CODE}" }
    }

    private fun recordVersion(prefs: SharedPreferences) {
        // apply writes asynchronously, and the same edit also stores when the run took place.
        prefs.edit()
            .putInt(UpdateHousekeepingPolicy.KEY_LAST_VERSION_CODE, BuildConfig.VERSION_CODE)
            .putLong(UpdateHousekeepingPolicy.KEY_LAST_RUN_AT_MS, System.currentTimeMillis())
            .apply()
    }

    private fun prefs(app: Context): SharedPreferences = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
}
