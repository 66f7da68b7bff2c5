/*
 * Waits 2.5 seconds, then runs one push-only sync cycle with pulling disabled; a failure is logged
 * at info level instead of reaching the caller's scope.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.notifyProfilesMutatedDebounce(app: Context) {
    delay(2500L)
    try {
        ProfileSyncV2Manager.syncCycle(
            app,
            allowImmediatePush = true,
            allowPull = false
        )
    } catch (t: Throwable) {
        Log.i("NovaTV.SyncV2", "push debounce echoue: ${SyncFailureDescriber.describe(t)}")
    }
}
