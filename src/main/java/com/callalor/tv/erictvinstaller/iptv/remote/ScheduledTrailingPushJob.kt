/*
 * Waits until the deadline, then pushes only if its token is still the one scheduleTrailingPush
 * stored, clearing the shared timer fields under trailingLock first. If the package is still dirty
 * after the push and sync is allowed, it schedules itself again for the rest of the ten-minute
 * spacing.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Timer : après l'échéance, relance le push (mutations dans la fenêtre 10 min).
 * Lancé depuis scheduleTrailingPush ; ne s'exécute que si son jeton est toujours le jeton courant.
 */
internal suspend fun scheduledTrailingPushJob(
    targetDeadline: Long,
    appContext: Context,
    token: Any,
) {
    // A deadline already past gives a negative difference, which is clamped to zero so the delay
    // ends at once.
    val waitMs = (targetDeadline - System.currentTimeMillis()).coerceAtLeast(0L)
    delay(waitMs)
    val shouldRun =
        synchronized(ProfileDataSyncManager.trailingLock) {
            // Compared by identity: a later schedule or cancelTrailingPush has replaced or cleared
            // the token, so this job quits and leaves the fields alone.
            if (ProfileDataSyncManager.trailingToken !== token) return@synchronized false
            ProfileDataSyncManager.trailingJob = null
            ProfileDataSyncManager.trailingDeadlineMs = 0L
            ProfileDataSyncManager.trailingToken = null
            true
        }
    if (!shouldRun) return
    val result = ProfileDataSyncManager.pushInternal(appContext, forceFullPush = false, allowNoopCommit = true)
    val prefs = appContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    // A package that is no longer dirty has nothing left to send, so nothing is rescheduled.
    if (!prefs.getBoolean("iptv_remote_profile_package_dirty", false)) return
    if (
        !prefs.getBoolean("iptv_remote_managed", false) ||
        prefs.getLong("iptv_remote_profile_package_deleted_at_ms", 0L) > 0L ||
        prefs.getBoolean("iptv_remote_profile_package_suspended", false) ||
        prefs.getBoolean("iptv_remote_profile_package_auto_sync_blocking", false)
    ) {
        return
    }
    val minInterval = 600_000L
    val lastPush = prefs.getLong("iptv_remote_profile_package_last_push_ms", 0L)
    // For example, a last push at 1,000,000 ms with now at 1,300,000 gives 1,000,000 + 600,000 −
    // 1,300,000 = 300,000 ms. A last push of 0 gives 0.
    val delayMs = profileDataTrailingDelayMs(System.currentTimeMillis(), lastPush, minInterval)
    // Échec sans délai restant : nouvel essai dans une minute.
    ProfileDataSyncManager.scheduleTrailingPush(appContext, if (delayMs <= 0L && !result.ok) 60_000L else delayMs)
}
