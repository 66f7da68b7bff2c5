package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay

/**
 * Debounce 2500 ms après une mutation des familles, puis lance un cycle familles.
 * Lancé depuis notifyFamiliesMutated ; appelle runCycle.
 */
internal suspend fun notifyFamiliesMutatedJob(app: Context) {
    // Debounce court : absorbe les écritures rapprochées avant le push.
    delay(2_500L)
    // Failures are only logged, so the debounce coroutine never throws.
    runCatching { ProfileSyncV2Families.runCycle(app) }
        .onFailure { e -> Log.i("EricTV.SyncV2Fam", "push debounce familles echoue: ${SyncFailureDescriber.describe(e)}") }
}
