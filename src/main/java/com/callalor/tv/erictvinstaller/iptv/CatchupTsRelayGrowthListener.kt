/*
 * Reacts to growth events of the timeshift state. Each growth informs the fetcher and the shared
 * registry of a success, then logs counters. Giving up logs the reason and may record a failure in
 * the registry. Served bytes are read from the core reference and logged as -1 when no core is
 * set.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import java.util.concurrent.atomic.AtomicReference

/** Journalise la croissance du fichier différé servi à VLC. */
internal class CatchupTsRelayGrowthListener(
    private val fetcherRef: AtomicReference<TimeshiftGrowthSegmentFetcher?>,
    private val meter: TimeshiftRelayAheadMeter,
    private val coreRef: AtomicReference<CatchupTsRelayCore?>,
    private val contentType: String,
) : TimeshiftGrowthState.Listener {
    override fun onGrown(state: TimeshiftGrowthState, continuation: Int, addedBytes: Long, totalBytes: Long, attempts: Int) {
        // The fetcher reference may be empty; the registry and the log are still updated.
        fetcherRef.get()?.noteGrownNow()
        TimeshiftGrowthRegistry.noteSuccess()
        Log.i(
            "EricTV.Vlc",
            "TIMESHIFT_SUITE ajout " +
                "moteur=vlc suite=$continuation octets=$addedBytes total=$totalBytes demandes=$attempts " +
                "reste_ms=${meter.remainingMs()} servis=${coreRef.get()?.servedBytes?.get() ?: -1L}",
        )
    }

    override fun onGaveUp(state: TimeshiftGrowthState, reason: TimeshiftGrowthPolicy.GiveUp, detail: String?, totalBytes: Long) {
        // Un replay qui ne grandit jamais n'est pas compté comme un échec.
        val replayNeverGrows = contentType == "REPLAY" && reason == TimeshiftGrowthPolicy.GiveUp.NEVER_GROWS
        // The failure time comes from a monotonic clock, nanoTime divided by one million, not from
        // wall-clock time.
        if (reason.failure && !replayNeverGrows) TimeshiftGrowthRegistry.noteFailure(System.nanoTime() / 1_000_000L)
        Log.i(
            "EricTV.Vlc",
            "TIMESHIFT_SUITE fin " +
                "moteur=vlc motif=${reason.label} $detail echecs=${TimeshiftGrowthRegistry.consecutiveFailureCount()} " +
                "suites=${state.continuations} total=$totalBytes reste_ms=${meter.remainingMs()} " +
                "servis=${coreRef.get()?.servedBytes?.get() ?: -1L}",
        )
    }
}
