/*
 * Keeps Xtream catalogues fresh while the app is in the foreground: it waits 10 minutes, then runs
 * a pass every 30 minutes until the coroutine is cancelled. Each pass needs the Xtream API source
 * mode, no startup screen, no subscription change in progress, enough free space and a non-blank
 * playlist. VOD and series are each checked against their own timestamps and locks. Live and radio
 * share one live prime.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.sync.CatalogRefreshPolicy
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamCatalogSyncCoordinator
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Hält die Xtream-Kataloge im Vordergrund aktuell: erster Durchlauf nach
// 10 min, danach alle 30 min, solange die Coroutine aktiv ist.
internal suspend fun refreshForeground(
    context: Context,
    sourceModeIsXtreamApi: Boolean,
    showStartup: Boolean,
    subscriptionChangeInFlight: Boolean,
    activePlaylistId: String,
) {
    delay(600_000)
    while (currentCoroutineContext().isActive) {
        // The threshold is 192 MiB, which is 201,326,592 bytes.
        val hasSpace = context.filesDir.usableSpace >= 192L * 1024L * 1024L
        if (sourceModeIsXtreamApi && !showStartup && !subscriptionChangeInFlight && hasSpace &&
            activePlaylistId.isNotBlank()
        ) {
            val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            val repository = XtreamRepository(context.applicationContext, activePlaylistId)
            // The time is read once per pass, so every due check in the pass compares against the
            // same instant.
            val nowMillis = System.currentTimeMillis()
            suspend fun refreshIfDue(contentType: ContentType, scope: String, minInterval: Long) {
                // A catalogue without the atomic v2 flag for this playlist is skipped entirely.
                if (!prefs.getBoolean("${scope}_catalog_atomic_v2_$activePlaylistId", false)) return
                val lastSuccess = prefs.getLong("${scope}_last_full_success_ms_$activePlaylistId", 0L)
                // A held type mutex or full-refresh mutex means a sync is already running, so this
                // pass leaves that type alone.
                if (XtreamCatalogSyncCoordinator.mutex(activePlaylistId, contentType).isLocked ||
                    XtreamCatalogSyncCoordinator.fullRefreshMutex(activePlaylistId).isLocked ||
                    !CatalogRefreshPolicy.isDue(lastSuccess, nowMillis, minInterval)
                ) return
                runCatching { repository.primeStartupCatalog(contentType, null, minInterval) }
                // The 5 s pause follows only an attempted refresh, which spaces the VOD and series
                // requests apart.
                delay(5_000)
            }
            // 10 h gilt nur für Katalogversionen ab v2.
            refreshIfDue(ContentType.VOD, "vod", 36_000_000L)
            refreshIfDue(ContentType.SERIES, "series", 36_000_000L)

            // Live 22 h, Radio 22 h.
            val liveAtomic = prefs.getBoolean("live_catalog_atomic_v2_$activePlaylistId", false)
            val liveDue = CatalogRefreshPolicy.isDue(
                prefs.getLong("live_last_full_success_ms_$activePlaylistId", 0L),
                nowMillis,
                79_200_000L,
            )
            val radioKey = "radio_last_full_success_ms_$activePlaylistId"
            val radioCheckedKey = "radio_last_check_ms_$activePlaylistId"
            // The later of the last success and the last check is used, so a recent check alone
            // postpones radio.
            val radioReference = maxOf(prefs.getLong(radioKey, 0L), prefs.getLong(radioCheckedKey, 0L))
            val radioDue = CatalogRefreshPolicy.isDue(
                radioReference,
                nowMillis,
                79_200_000L,
            )
            val liveLocked = XtreamCatalogSyncCoordinator.mutex(activePlaylistId, ContentType.LIVE).isLocked
            val fullLocked = XtreamCatalogSyncCoordinator.fullRefreshMutex(activePlaylistId).isLocked
            // Radio has no call of its own. A due radio catalogue triggers the LIVE prime, which
            // still requires the live atomic flag.
            if (liveAtomic && !liveLocked && !fullLocked && (liveDue || radioDue)) {
                runCatching {
                    // Fehler werden ignoriert; der nächste Durchlauf versucht es erneut.
                    repository.primeStartupCatalog(
                        ContentType.LIVE,
                        null,
                        79_200_000L,
                    )
                }
            }
        }
        delay(1_800_000)
    }
}
