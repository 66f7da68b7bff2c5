/*
 * Runs the startup sync as four phases in a fixed order: login, live and radio, films, then
 * series. Each phase goes through one retry helper that maps the phase's own 0..1 progress onto
 * its slice of the overlay bar and writes the label and fraction into the shared Compose state. A
 * failure at login or in live and radio stops the sequence with a fatal error, while film and
 * series errors are collected and returned together. Cancellation is rethrown at every layer so
 * that the caller's scope can stop the sync.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Two attempts means at most one retry, so a phase that keeps failing costs two timeouts plus one
 * retry delay.
 */
private const val BOOTSTRAP_MAX_ATTEMPTS = 2
private const val BOOTSTRAP_PHASE_TIMEOUT_MS = 60_000L
private const val BOOTSTRAP_RETRY_DELAY_MS = 3_000L
/**
 * Series get one hour per attempt and films 90 minutes, against one minute for login and live, so
 * a failing series phase can take 2 × 3,600,000 + 3,000 ms.
 */
private const val SERIES_BOOTSTRAP_TIMEOUT_MS = 3_600_000L
private const val VOD_BOOTSTRAP_TIMEOUT_MS = 5_400_000L

/**
 * Connexion Xtream puis amorçage complet du catalogue (direct et radio, films, séries), phase par
 * phase avec une reprise, la progression allant dans l'overlay de synchronisation.
 */
internal class AppRootXtreamStartupSync(
    private val syncOverlayState: MutableState<Pair<String, Float>?>,
) {
    /** Never throws (cancellation aside): a failure comes back as the result's fatal error. */
    suspend fun runFullLoginAndSyncSafely(
        api: XtreamApi,
        repo: XtreamRepository,
        playlistId: String,
        origin: String,
    ): StartupSyncResult = try {
        runFullLoginAndSync(api, repo)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller's scope is not turned into a fatal error result.
        throw e
    } catch (e: Throwable) {
        Log.w("EricTV.Startup", "startup sync $origin ($playlistId) : ${e.message}")
        // A null or blank message falls back to the generic text, so "  " trims to empty and then
        // becomes null.
        StartupSyncResult(fatalError = e.message?.trim()?.ifBlank { null } ?: "La synchronisation a échoué.")
    }

    /**
     * The progress slices chain as 0.02–0.10, 0.10–0.35, 0.35–0.70 and 0.70–1.
     */
    private suspend fun runFullLoginAndSync(api: XtreamApi, repo: XtreamRepository): StartupSyncResult {
        // Login and live/radio are required; VOD and series failures are reported but not fatal.
        runBootstrapPhaseWithRetry("Connexion au serveur...", 0.02f, 0.10f, BOOTSTRAP_PHASE_TIMEOUT_MS,
            "Connexion impossible.", { it?.error }) { appRootXtreamStartupSyncFullLoginAndSync3(api, it) }
            ?.let { return StartupSyncResult(fatalError = it) }
        // The block's returned string is itself the error, because errorOf is identity, and the
        // helper treats blank as success.
        runBootstrapPhaseWithRetry<String>("Chargement des chaînes et radios...", 0.10f, 0.35f, BOOTSTRAP_PHASE_TIMEOUT_MS,
            "Chargement des chaînes impossible.", { it }) { appRootXtreamStartupSyncFullLoginAndSync7(repo, it) }
            ?.let { return StartupSyncResult(fatalError = it) }
        // Reached only after login and live have succeeded, and its error does not stop the series
        // phase.
        val vodError = runBootstrapPhaseWithRetry<String>("Chargement des films...", 0.35f, 0.70f, VOD_BOOTSTRAP_TIMEOUT_MS,
            "Chargement des films impossible.", { it }) { primeStartupVodCatalog(repo, it) }
        val seriesError = runBootstrapPhaseWithRetry<String>("Chargement des séries...", 0.70f, 1f, SERIES_BOOTSTRAP_TIMEOUT_MS,
            "Chargement des séries impossible.", { it }) { primeStartupSeriesCatalog(repo, it) }
        return StartupSyncResult(vodError = vodError, seriesError = seriesError)
    }

    /** Runs one phase up to BOOTSTRAP_MAX_ATTEMPTS times; answers null on success or the last error. */
    private suspend fun <T> runBootstrapPhaseWithRetry(
        label: String,
        from: Float,
        to: Float,
        timeoutMs: Long,
        defaultError: String,
        errorOf: (T?) -> String?,
        block: suspend ((Float) -> Unit) -> T,
    ): String? {
        // Box that the helper writes each returned value into, across attempts.
        val lastValue = Ref.ObjectRef<T?>()
        // Stays as the default only if no attempt runs; each attempt overwrites it.
        var error: String? = defaultError
        for (attempt in 0 until BOOTSTRAP_MAX_ATTEMPTS) {
            // The pause applies only before a retry, never before the first attempt.
            if (attempt > 0) delay(BOOTSTRAP_RETRY_DELAY_MS)
            // Each attempt resets the bar to the start of the slice, so a retry visibly restarts
            // the phase.
            syncOverlayState.value = label to from
            val phase = withTimeoutOrNull(timeoutMs) {
                // Sub-progress is clamped and then scaled, so with from 0.35, to 0.70 and p 0.5
                // the bar shows 0.525.
                appRootXtreamStartupSyncRunBootstrapPhaseWithRetry2PhaseResult1(lastValue, errorOf, defaultError, block) { p ->
                    syncOverlayState.value = label to (from + (to - from) * p.coerceIn(0f, 1f))
                }
            }
            // A null result means the timeout fired, so "Chargement des films..." yields "Délai
            // dépassé : Chargement des films.".
            error = if (phase == null) "Délai dépassé : ${label.removeSuffix("...")}." else phase.second
            if (error == null) break
        }
        // The bar snaps to the slice end even on failure.
        syncOverlayState.value = label to to
        return error
    }
}
