/*
 * Groups four tuning numbers (checkpoint interval, pause, batch size, quiet period) into one
 * immutable value.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

internal data class MaintenanceWorkProfile(
    val checkpointEvery: Int,
    val pauseMs: Long,
    val transactionBatchSize: Int,
    val initialPlaybackQuietMs: Long,
)
