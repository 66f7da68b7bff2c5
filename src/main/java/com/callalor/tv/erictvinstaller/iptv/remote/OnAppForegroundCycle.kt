/*
 * Runs a foreground sync: first a profile cycle that may push and forces a pull, then a families
 * cycle that also forces its pull.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.onAppForegroundCycle(app: Context) {
    try {
        ProfileSyncV2Manager.syncCycle(
            app,
            allowImmediatePush = true,
            allowPull = true,
            forcePull = true
        )
    } catch (t: Throwable) {
        Log.i("NovaTV.SyncV2", "cycle premier plan echoue: ${SyncFailureDescriber.describe(t)}")
    }
    // A separate try lets the families cycle run even when the profile cycle failed and was only
    // logged.
    try {
        ProfileSyncV2Families.runCycle(app, forcePull = true)
    } catch (t: Throwable) {
        Log.i("NovaTV.SyncV2", "cycle familles premier plan echoue: ${SyncFailureDescriber.describe(t)}")
    }
}
