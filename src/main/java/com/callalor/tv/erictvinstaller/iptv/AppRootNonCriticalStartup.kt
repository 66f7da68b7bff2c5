package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Attente de démarrage à froid avant les travaux non critiques : seules les Fire TV à RAM modeste
 * patientent, les autres appareils démarrent tout de suite.
 */
internal fun startupNonCriticalDelayMs(): Long = if (DeviceProfile.isLowRamFireTv()) 4_000L else 0L

/** Temps restant (jamais négatif) avant que [delayMs] se soit écoulé depuis le lancement. */
internal fun remainingColdStartDelayMs(appLaunchElapsedRealtimeMs: Long, delayMs: Long): Long =
    (appLaunchElapsedRealtimeMs + delayMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)

/** Effet d'interface non critique : une erreur est journalisée sous [tag] et n'interrompt rien. */
internal suspend fun runNonCriticalUiEffect(
    context: Context,
    tag: String,
    playlistId: String?,
    userId: String?,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.w("EricTV.Startup", "$tag (playlist=$playlistId, profil=$userId, ${context.packageName}) : ${e.message}")
    }
}
