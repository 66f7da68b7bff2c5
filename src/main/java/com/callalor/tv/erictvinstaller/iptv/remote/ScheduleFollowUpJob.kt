package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay

/**
 * Attend [delayMs] puis relance un cycle familles.
 * Lancé depuis scheduleFollowUp ; appelle runCycle.
 */
internal suspend fun scheduleFollowUpJob(delayMs: Long, app: Context) {
    delay(delayMs)
    // Failure is logged only; no retry is scheduled from here.
    runCatching { ProfileSyncV2Families.runCycle(app) }
        .onFailure { e ->
            Log.i("EricTV.SyncV2Fam", "suite de cycle familles echouee: ${SyncFailureDescriber.describe(e)}")
        }
}
