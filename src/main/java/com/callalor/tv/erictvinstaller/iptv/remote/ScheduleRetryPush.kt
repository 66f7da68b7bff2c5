/*
 * Waits 30 seconds, then runs one push-only sync cycle with pulling disabled; a failure is only
 * logged and does not schedule another retry.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.scheduleRetryPush(app: Context) {
    delay(30000L)
    try {
        ProfileSyncV2Manager.syncCycle(
            app,
            allowImmediatePush = true,
            allowPull = false
        )
    } catch (t: Throwable) {
        Log.i("NovaTV.SyncV2", "retry push echoue: ${SyncFailureDescriber.describe(t)}")
    }
}
