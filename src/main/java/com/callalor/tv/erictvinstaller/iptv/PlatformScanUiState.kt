/*
 * Immutable snapshot of a platform scan's progress for the UI, covering the overall run, the
 * per-group warmup phase and per-platform counts; the defaults describe a scan not yet started.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlatformScanUiState(
    val initialLoadStarted: Boolean = false,
    val running: Boolean = false,
    val completed: Boolean = false,
    val totalActive: Int = 0,
    val pendingCount: Int = 0,
    val warmupTargetPerGroup: Int = 0,
    val warmupCompleted: Boolean = false,
    val warmupProcessedCount: Int = 0,
    val warmupScanBudget: Int = 0,
    val platformCounts: Map<String, Int> = emptyMap(),
    val isFirstScan: Boolean = false,
)
