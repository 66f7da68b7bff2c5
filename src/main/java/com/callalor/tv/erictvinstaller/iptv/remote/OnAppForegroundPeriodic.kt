/*
 * Loops while the scope stays active, each pass running a profile cycle that may push and pull,
 * then a families cycle, with neither pull forced.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.onAppForegroundPeriodic(app: Context) {
    while (isActive) {
        // The sleep comes first, so the first pass starts 90 seconds after launch and later passes
        // 90 seconds after the previous one ends.
        delay(90000L)
        try {
            ProfileSyncV2Manager.syncCycle(app, allowImmediatePush = true, allowPull = true)
        } catch (t: Throwable) {
            Log.i("NovaTV.SyncV2", "cycle periodique echoue: ${SyncFailureDescriber.describe(t)}")
        }
        try {
            ProfileSyncV2Families.runCycle(app)
        } catch (t: Throwable) {
            Log.i("NovaTV.SyncV2", "cycle familles periodique echoue: ${SyncFailureDescriber.describe(t)}")
        }
    }
}
