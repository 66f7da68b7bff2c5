/*
 * Calls the foreground migration for one profile and playlist in a loop, returning as soon as a
 * call reports completion and otherwise waiting before the next attempt.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.remote.AllScopesPlaybackMigrationManager
import com.callalor.tv.erictvinstaller.iptv.remote.nextPlaybackScopeMigrationRetryDelayMs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Retries the foreground migration with a growing delay (5 s up to 60 s) until it completes.
internal suspend fun CoroutineScope.migratePlaybackScopesWithRetry(
    context: Context,
    activeUserProfileId: String,
    activePlaylistId: String
) {
    var retryDelayMs = 5000L
    // Checking isActive stops the loop once the scope is cancelled, and the delay call also throws
    // on cancellation.
    while (isActive) {
        val completed = AllScopesPlaybackMigrationManager.migrateWhileForeground(
            context,
            activeUserProfileId,
            activePlaylistId
        )
        if (completed) return
        // The first wait is always the initial 5000 ms; only later waits use the computed value.
        delay(retryDelayMs)
        retryDelayMs = nextPlaybackScopeMigrationRetryDelayMs(
            retryDelayMs,
            5000L,
            60000L
        )
    }
}
