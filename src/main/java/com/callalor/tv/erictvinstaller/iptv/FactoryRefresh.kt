package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the device part of "Remettre l'application à neuf" through [UpdateHousekeeping]
 * and logs the outcome.
 *
 * Call from a coroutine; the device housekeeping is wrapped with `Dispatchers.IO`.
 */
object FactoryRefresh {

    private const val TAG = "EricTV.Nettoyage"

    /**
     * Runs the full housekeeping on the application context and returns its report.
     */
    suspend fun run(
        context: Context,
        reason: String,
        strong: Boolean = true
    ): UpdateHousekeeping.Report {
        // The IO work holds only the application context, never the caller's Activity or other
        // short-lived context.
        val appContext = context.applicationContext
        Log.i(TAG, "REMISE A NEUF debut ($reason, fort=$strong)")
        // The caller suspends until housekeeping returns, while the work itself runs on the IO
        // dispatcher instead of the caller's thread.
        val report = withContext(Dispatchers.IO) { UpdateHousekeeping.runFull(appContext, strong, reason) }
        Log.i(
            TAG,
            "REMISE A NEUF fin ($reason) en ${report.durationMs} ms : ${report.failures} echec(s), " +
                "${report.skipped} etape(s) sautee(s) ; ${report.lines.joinToString(" | ")}"
        )
        return report
    }
}
